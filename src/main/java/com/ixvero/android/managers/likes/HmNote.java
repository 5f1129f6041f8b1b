/*
 * Plain holder for one note on a listing: the ids of note, user and listing, a title, the note
 * text and a date, all public and nullable.
 */
package com.ixvero.android.managers.likes;

import java.util.GregorianCalendar;

public class HmNote {
	public Long noteId;
	public Long userId;
	public Long listingId;
	public String titleText;
	public String noteText;
	public GregorianCalendar noteDate;

	public HmNote() {
	}

	public HmNote(Long noteId, Long userId, Long listingId, String titleText, String noteText, GregorianCalendar noteDate) {
		this.noteId = noteId;
		this.userId = userId;
		this.listingId = listingId;
		this.titleText = titleText;
		this.noteText = noteText;
		this.noteDate = noteDate;
	}
}
