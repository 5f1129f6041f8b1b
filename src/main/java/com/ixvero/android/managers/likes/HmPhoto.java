/*
 * Holder for a stored photo path tied to a user and a listing; clone copies all four fields, while
 * equals and hashCode depend on photoId alone.
 */
package com.ixvero.android.managers.likes;

public class HmPhoto {
	public Long photoId;
	public Long userId;
	public Long listingId;
	public String photoUrl;

	public HmPhoto() {
	}

	public HmPhoto(Long photoId, Long userId, Long listingId, String photoUrl) {
		this.photoId = photoId;
		this.userId = userId;
		this.listingId = listingId;
		this.photoUrl = photoUrl;
	}

	@Override
	public HmPhoto clone() {
		return new HmPhoto(photoId, userId, listingId, photoUrl);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		HmPhoto hmPhoto = (HmPhoto) o;

		// Two photos whose photoId is null compare equal, and both hash to 0.
		if (photoId != null ? !photoId.equals(hmPhoto.photoId) : hmPhoto.photoId != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return photoId != null ? photoId.hashCode() : 0;
	}
}
