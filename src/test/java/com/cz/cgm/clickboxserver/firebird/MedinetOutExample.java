package com.cz.cgm.clickboxserver.firebird;

/**
 * Example caller: prints the outgoing messages waiting in MEDINETOUT.
 * Argument: the connection string, for example firebird://localhost/3050:/var/lib/firebird/3.0/data/medinet.fdb
 */
public class MedinetOutExample {

    public static void main(final String[] args) {
        // args[0] must be given; without it the array access throws.
        final MedicusConnector connector = new MedicusConnector(args[0]);
        // Prints only the unsent rows that have data, as getMedinetOut returns them.
        for (final MedinetOutDto medinetOutDto : connector.getMedinetOut()) {
            System.out.println(medinetOutDto.getId() + " " + medinetOutDto.getStav() + " " + medinetOutDto.getDatacb());
        }
    }
}
