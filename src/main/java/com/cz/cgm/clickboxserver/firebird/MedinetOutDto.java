/*
 * Mutable holder for one MEDINETOUT row as getMedinetOut returns it: the row ID, its STAV state
 * and the DATA_CB text.
 */
package com.cz.cgm.clickboxserver.firebird;

/**
 * An outgoing message read from MEDINETOUT.
 */
public class MedinetOutDto {

    private long id;
    /**
     * A null STAV in the table arrives here as 0, because the field is a primitive int.
     */
    private int stav;
    private String datacb;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public int getStav() {
        return stav;
    }

    public void setStav(final int stav) {
        this.stav = stav;
    }

    public String getDatacb() {
        return datacb;
    }

    public void setDatacb(final String datacb) {
        this.datacb = datacb;
    }
}
