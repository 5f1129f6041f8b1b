/*
 * Binds pet policy data from JSON: which kinds of animal are allowed, a rent and deposit amount,
 * agreement text and an id. It copies itself field by field.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmPets implements Serializable {
    static final long serialVersionUID = 729824582672612462L;

    /**
     * Boxed fields stay null when the JSON omits a key, so a missing permission or amount is
     * distinct from false or 0.
     */
    private Boolean allows_cats, allows_dogs, allows_other;
    private Integer rent, deposit;
    private String agreement, id;

    public HmPets() {
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("allows_cats")
    public Boolean getAllows_cats() {
        return allows_cats;
    }

    public void setAllows_cats(Boolean allows_cats) {
        this.allows_cats = allows_cats;
    }

    @JsonProperty("allows_dogs")
    public Boolean getAllows_dogs() {
        return allows_dogs;
    }

    public void setAllows_dogs(Boolean allows_dogs) {
        this.allows_dogs = allows_dogs;
    }

    /**
     * The JSON key is allows_others, plural, while the field and accessors use allows_other.
     */
    @JsonProperty("allows_others")
    public Boolean getAllows_other() {
        return allows_other;
    }

    public void setAllows_other(Boolean allows_other) {
        this.allows_other = allows_other;
    }

    @JsonProperty("rent")
    public Integer getRent() {
        return rent;
    }

    public void setRent(Integer rent) {
        this.rent = rent;
    }

    @JsonProperty("agreement")
    public String getAgreement() {
        return agreement;
    }

    public void setAgreement(String agreement) {
        this.agreement = agreement;
    }

    @JsonProperty("deposit")
    public Integer getDeposit() {
        return deposit;
    }

    public void setDeposit(Integer deposit) {
        this.deposit = deposit;
    }

    /**
     * Copies all seven fields by reference. Each is an immutable Boolean, Integer or String, so
     * the copy shares no mutable state with this object.
     */
    public HmPets clone() {
        HmPets pets = new HmPets();
        pets.rent = this.rent;
        pets.deposit = this.deposit;
        pets.agreement = this.agreement;
        pets.allows_cats = this.allows_cats;
        pets.allows_dogs = this.allows_dogs;
        pets.allows_other = this.allows_other;
        pets.id = this.id;
        return pets;
    }
}
