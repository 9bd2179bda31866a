/*
 * Mutable holder for one incoming message that setMedinetIn writes as a MEDINETIN row. Receiver
 * and sender go to PRIJEMCE and ODESILATEL, date goes to DATUM, the two cgmnumber fields go to
 * CGMNUMBER_PRIJEMCE and CGMNUMBER_ODESILATEL, and datacb goes to DATA_CB.
 */
package com.cz.cgm.clickboxserver.firebird;

import java.time.LocalDateTime;

/**
 * An incoming message to be stored in MEDINETIN.
 */
public class MedinetInDto {

    private String receiver;
    private String sender;
    /**
     * JSON text; the tests put the message reference in it, and hasMedinetInReference searches for
     * that reference later.
     */
    private String datacb;
    /**
     * Local time without a zone; the tests expect it stored in DATUM as the equal Timestamp.
     */
    private LocalDateTime date;
    private String cgmnumberReceiver;
    private String cgmnumberSender;

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(final String receiver) {
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(final String sender) {
        this.sender = sender;
    }

    public String getDatacb() {
        return datacb;
    }

    public void setDatacb(final String datacb) {
        this.datacb = datacb;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(final LocalDateTime date) {
        this.date = date;
    }

    public String getCgmnumberReceiver() {
        return cgmnumberReceiver;
    }

    public void setCgmnumberReceiver(final String cgmnumberReceiver) {
        this.cgmnumberReceiver = cgmnumberReceiver;
    }

    public String getCgmnumberSender() {
        return cgmnumberSender;
    }

    public void setCgmnumberSender(final String cgmnumberSender) {
        this.cgmnumberSender = cgmnumberSender;
    }
}
