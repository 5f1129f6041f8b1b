package com.ixvero.android.managers.listing;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.managers.utils.Helper;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The listing filters, and a saved search when it has an id and a name. Each range is a [min, max]
 * pair as the search screen sets it: prices and square footage as numbers, bedrooms as counts
 * ("0" is a studio) and bathrooms as the labels picked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmSearchCriteria implements Serializable {

    static final long serialVersionUID = 663018274659102837L;

    private String id;
    private String name;
    private String q;
    private List<Integer> price;
    private List<Integer> square_footage;
    private List<String> bedroom_count;
    private List<String> bathroom_count;
    private String unit_type;
    private Boolean allows_cats;
    private Boolean allows_dogs;

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("q")
    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }

    @JsonProperty("price")
    public List<Integer> getPrice() {
        return price;
    }

    public void setPrice(List<Integer> price) {
        this.price = price;
    }

    @JsonProperty("square_footage")
    public List<Integer> getSquare_footage() {
        return square_footage;
    }

    public void setSquare_footage(List<Integer> square_footage) {
        this.square_footage = square_footage;
    }

    @JsonProperty("bedroom_count")
    public List<String> getBedroom_count() {
        return bedroom_count;
    }

    public void setBedroom_count(List<String> bedroom_count) {
        this.bedroom_count = bedroom_count;
    }

    @JsonProperty("bathroom_count")
    public List<String> getBathroom_count() {
        return bathroom_count;
    }

    public void setBathroom_count(List<String> bathroom_count) {
        this.bathroom_count = bathroom_count;
    }

    @JsonProperty("unit_type")
    public String getUnit_type() {
        return unit_type;
    }

    public void setUnit_type(String unit_type) {
        this.unit_type = unit_type;
    }

    @JsonProperty("allows_cats")
    public Boolean getAllows_cats() {
        return allows_cats;
    }

    public void setAllows_cats(boolean allows_cats) {
        this.allows_cats = allows_cats;
    }

    @JsonProperty("allows_dogs")
    public Boolean getAllows_dogs() {
        return allows_dogs;
    }

    public void setAllows_dogs(boolean allows_dogs) {
        this.allows_dogs = allows_dogs;
    }

    /**
     * The request parameters for a search, e.g. q, price[min], price[max], bedroom_count[min],
     * allows_cats=true. Unset filters add nothing; a saved search also sends its name. The map is
     * new on each call, so callers may add to it.
     */
    public Map<String, String> getParams(boolean forSavedSearch) {
        Map<String, String> params = new HashMap<>();
        putIfData(params, "q", q);
        putRange(params, "price", price);
        putRange(params, "square_footage", square_footage);
        putRange(params, "bedroom_count", bedroom_count);
        putRange(params, "bathroom_count", bathroom_count);
        putIfData(params, "unit_type", unit_type);
        if (Boolean.TRUE.equals(allows_cats)) {
            params.put("allows_cats", "true");
        }
        if (Boolean.TRUE.equals(allows_dogs)) {
            params.put("allows_dogs", "true");
        }
        if (forSavedSearch) {
            putIfData(params, "name", name);
        }
        return params;
    }

    // The range texts read the [min, max] pair that starts at index start; "" when it is unset.

    /** "$1,000 - $2,000", or one price when min equals max. */
    public String getPriceRangeText(int start) {
        if (!hasRange(price, start)) {
            return "";
        }
        return rangeText(Helper.currencyFormatNoDecimal(price.get(start)),
                Helper.currencyFormatNoDecimal(price.get(start + 1)));
    }

    /** "500 - 1,200". */
    public String getSquareFootageRangeText(int start) {
        if (!hasRange(square_footage, start)) {
            return "";
        }
        NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
        return rangeText(format.format(square_footage.get(start)), format.format(square_footage.get(start + 1)));
    }

    /** "Studio - 2"; the top count 4 reads "4+" as on the search screen. */
    public String getBedroomRangeText(int start) {
        if (!hasRange(bedroom_count, start)) {
            return "";
        }
        String min = bedroom_count.get(start), max = bedroom_count.get(start + 1);
        String studio = HmApplication.getInstance().getString(R.string.hm_studio);
        return rangeText("0".equals(min) ? studio : min, "0".equals(max) ? studio : "4".equals(max) ? "4+" : max);
    }

    /** "1 - 2"; the top count 3 reads "3+" as on the search screen. */
    public String getBathroomRangeText(int start) {
        if (!hasRange(bathroom_count, start)) {
            return "";
        }
        String max = bathroom_count.get(start + 1);
        return rangeText(bathroom_count.get(start), "3".equals(max) ? "3+" : max);
    }

    private static boolean hasRange(List<?> range, int start) {
        return range != null && start >= 0 && range.size() >= start + 2
                && range.get(start) != null && range.get(start + 1) != null;
    }

    private static String rangeText(String min, String max) {
        return min.equals(max) ? min : min + " - " + max;
    }

    private static void putIfData(Map<String, String> params, String key, String value) {
        if (Helper.hasData(value)) {
            params.put(key, value);
        }
    }

    private static void putRange(Map<String, String> params, String key, List<?> range) {
        if (range != null && range.size() == 2) {
            if (range.get(0) != null) {
                params.put(key + "[min]", range.get(0).toString());
            }
            if (range.get(1) != null) {
                params.put(key + "[max]", range.get(1).toString());
            }
        }
    }
}
