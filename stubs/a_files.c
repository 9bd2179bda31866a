/*
 * Stand-in for the practice system's database (stubs/): the file access behind its A_* functions,
 * a legacy Firebird UDF library that firebird.sh builds and schema.sql declares.
 */
#include <ibase.h>
#include <stdio.h>
#include <sys/stat.h>

/* 1 for a regular file, 2 for a folder, 0 when nothing is there */
ISC_LONG a_path_kind(const char *path)
{
    struct stat st;
    if (stat(path, &st) != 0)
        return 0;
    return S_ISDIR(st.st_mode) ? 2 : S_ISREG(st.st_mode) ? 1 : 0;
}

/* The file's bytes into the returned BLOB, in segments of at most 32 KiB */
void a_file_load(const char *path, BLOBCALLBACK blob)
{
    unsigned char buffer[32768];
    size_t length;
    FILE *file = fopen(path, "rb");
    if (!file)
        return;
    while ((length = fread(buffer, 1, sizeof buffer, file)) > 0)
        blob->blob_put_segment(blob->blob_handle, buffer, (ISC_USHORT) length);
    fclose(file);
}
