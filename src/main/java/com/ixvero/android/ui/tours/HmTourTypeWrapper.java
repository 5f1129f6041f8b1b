/*
 * Holds one row of a tour list, which is either a header or a tour item with its tour and date,
 * told apart by the header flag. It is a plain mutable holder with no checks, and the date's
 * accessors use different names: getAppointmentDate and setTourDate.
 */
package com.ixvero.android.ui.tours;

import com.ixvero.android.managers.tours.HmTour;

import java.util.GregorianCalendar;

/**
 *  Wraps a tour or a header row for displaying the appointment items.
 */
public class HmTourTypeWrapper {

    /**
     * Nothing ties this flag to which other fields are filled, so the code that builds each row
     * decides.
     */
    private boolean header;

    private String title;
    private HmTour appointment;
    private String headerText;
    private GregorianCalendar appointmentDate;

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public HmTour getTour() {
        return appointment;
    }

    public void setTour(HmTour appointment) {
        this.appointment = appointment;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public GregorianCalendar getAppointmentDate() {
        return appointmentDate;
    }

    public void setTourDate(GregorianCalendar appointmentDate) {
        this.appointmentDate = appointmentDate;
    }
}
