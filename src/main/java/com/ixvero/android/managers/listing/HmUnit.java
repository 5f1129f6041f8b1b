/*
 * Models one rentable unit read from JSON, with its number, price, deposit, occupancy,
 * availability date and floor plan id, plus a floor plan, property and amenity objects attached
 * through setters. Bedroom, bathroom and square-footage values are read through the attached floor
 * plan. setFavoriteUpdate asks the likes manager to add or remove the unit as a favorite, and on
 * success updates the local flag and notifies a listener on the UI thread. clone produces a copy
 * whose nested objects are cloned.
 */
package com.ixvero.android.managers.listing;

import android.app.Activity;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmUnit  implements Serializable {
	static final long	serialVersionUID	=		659344581465732512L;
	
	/**
	 * Passed as the request tag when adding a favorite.
	 */
	static final String			TAG					=		HmUnit.class.getSimpleName();
	
	private Long				id;
	private String				number;
	private Long				floor_plan_id;
	/**
	 * Not read from JSON; it stays null until setFloorPlan is called, and until then the bedroom,
	 * bathroom and square-footage getters return null.
	 */
	private HmFloorPlan			floorPlan;
	private HmProperty			property;
	private List<String>		amenity_ids;
	/**
	 * Starts empty so that clone can append directly to the copy's list.
	 */
	private List<HmNamedImages>	amenityList					=	new ArrayList<HmNamedImages>();
	private Integer				deposit;
	private Boolean				occupied;
	private Integer				price;
	private HmDate				available_at;
	private String				status;
	private boolean				favorite;
	
	/**
	 * Transient, so a unit restored from serialization has no listener until one is set again;
	 * clone does not carry it over either.
	 */
	private transient OnFavoriteUpdated			onFavoriteUpdated;
	
	public void setOnFavoriteUpdated(OnFavoriteUpdated onFavoriteUpdated) {
		this.onFavoriteUpdated = onFavoriteUpdated;
	}
	
	@JsonProperty("id")
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	
	@JsonProperty("number")
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	
	@JsonProperty("amenity_ids")
	public List<String> getAmenity_ids() {
		return amenity_ids;
	}
	public void setAmenity_ids(List<String> amenity_ids) {
		this.amenity_ids = amenity_ids;
	}

	@JsonProperty("floor_plan_id")
	public Long getFloor_plan_id() {
		return floor_plan_id;
	}
	public void setFloor_plan_id(Long floor_plan_id) {
		this.floor_plan_id = floor_plan_id;
	}

	@JsonProperty("deposit")
	public Integer getDeposit() {
		return deposit;
	}
	public void setDeposit(Integer deposit) {
		this.deposit = deposit;
	}

	
	@JsonProperty("occupied")
	public Boolean getOccupied() {
		return occupied;
	}
	public void setOccupied(Boolean occupied) {
		this.occupied = occupied;
	}

	@JsonProperty("price")
	public Integer getPrice() {
		return price;
	}
	public void setPrice(Integer price) {
		this.price = price;
	}

	@JsonProperty("available_at")
	public HmDate getAvailable_at() {
		return available_at;
	}
	public void setAvailable_at(HmDate available_at) {
		this.available_at = available_at;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public HmFloorPlan getFloorPlan() {
		return floorPlan;
	}
	public void setFloorPlan(HmFloorPlan floorPlan) {
		this.floorPlan = floorPlan;
	}
	
	public Integer getBedroomCount() { 
		return floorPlan == null ? null : 
			floorPlan.getBedroom_count();
	}
	
	public String getBathroomCount() {
		return floorPlan == null ? null : floorPlan
				.getBathroom_count();
	}
	
	public Integer getSquareFootage()
	{
		return floorPlan == null ? null : floorPlan
				.getSquare_footage();
	}
	public List<HmNamedImages> getAmenityList() {
		return amenityList;
	}
	public void setAmenityList(List<HmNamedImages> amenityList) {
		this.amenityList = amenityList;
	}
	
	public HmProperty getProperty() {
		return property;
	}
	public void setProperty(HmProperty property) {
		this.property = property;
	}
	
	public boolean isFavorite() {
		return favorite;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	 /**
	  * The local favorite flag changes only after the server call succeeds; on failure or a
	  * not-modified reply nothing changes and the listener is not called. The listener gets the
	  * requested value from the final parameter, and its call is posted to the activity's UI
	  * thread.
	  */
	 public void setFavoriteUpdate(final Activity activity, final boolean favorite) {
        if (favorite)
            HmApplication.getInstance().getLikesManager().setUnitFavorite(id, new HmHttpManager.Listener<HmNull>() {
                @Override
                public void onSuccess(HmNull result, String tag, int maxAge) {
                    HmUnit.this.favorite = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The listener field is read when the runnable runs, so a listener set
                            // or cleared after the request was sent is the one that applies.
                            if (onFavoriteUpdated != null)
                                onFavoriteUpdated.favoriteUpdated(id, favorite);
                        }
                    });
                }

                @Override
                public void onNotModified() {

                }

                @Override
                public void onFailure(HmException error) {
                }

            }, TAG);
        else
            HmApplication.getInstance().getLikesManager().deleteUnitFavorite(id, new HmHttpManager.Listener<HmNull>() {
                @Override
                public void onSuccess(HmNull result, String tag, int maxAge) {
                    HmUnit.this.favorite = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onFavoriteUpdated != null)
                                onFavoriteUpdated.favoriteUpdated(id, favorite);
                        }
                    });
                }

                @Override
                public void onNotModified() {

                }

                @Override
                public void onFailure(HmException error) {
                }

            });
	}
	 
	/**
	 * Formats the availability date as zero-padded month/day/four-digit year in the default locale
	 * and time zone; an absent date gives an empty string rather than null.
	 */
	public String getStandardDate() {
		String date;
        if (available_at == null) {
            date = "";
        } else {
            // A new formatter is created on each call, so no formatter state is shared between
            // calls.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            date = sdf.format(available_at.getDate());
        }
		return date;
	}
	
	/**
	 * Callback registered with setOnFavoriteUpdated; receives the unit id and the favorite value
	 * that was requested in setFavoriteUpdate.
	 */
	public interface OnFavoriteUpdated {
		public void favoriteUpdated(Long id, boolean favorite);
	}
	
	@Override
	public String toString() {
		// String.valueOf renders an absent id as "null" rather than unboxing it.
		return String.valueOf(id);
	}
	
	/**
	 * Scalars and strings are copied directly, and the date, amenities, property and floor plan go
	 * through their own clone methods; a null amenity_ids becomes an empty list. The listener is
	 * not copied.
	 */
	public HmUnit clone() {
		HmUnit unit = new HmUnit();
		unit.id = id;
		unit.number = number;
		unit.floor_plan_id = floor_plan_id;
		unit.deposit = deposit;
		unit.occupied = occupied;
		unit.price = price;
		unit.status = status;
		unit.favorite = favorite;
		if (available_at != null)
			unit.available_at = available_at.clone();
		
		unit.amenity_ids = new ArrayList<String>();
		if (amenity_ids != null && amenity_ids.size() != 0) {
			for (String amenityID : amenity_ids) {
				unit.amenity_ids.add(amenityID);
			}
		}
		
		// Appends to the copy's default empty list, so a null or empty source leaves the copy with
		// an empty list.
		if (amenityList != null && amenityList.size() != 0) {
			for (HmNamedImages namedList : amenityList) {
				unit.amenityList.add(namedList.clone());
			}
		}
		if (property != null)
			unit.property = property.clone();
        if (floorPlan != null)
            unit.floorPlan = floorPlan.clone();
		
		return unit;
	}
}
