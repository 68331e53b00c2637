package net.p4p.sevenmin.offers.web;

import java.util.List;

/**
 * Data holder for one offer: an id, start and end as longs, the app ids it targets, an enabled
 * flag and its resources. Only id and resources can be read back through accessors.
 */
public class Offer {
    private String id;
    private long startDate;
    private long endDate;
    private List<String> targetedAppIds;
    private boolean enabled;
    /**
     * The setter stores the list it is given, so the caller and the offer share the same list.
     */
    private List<OfferResource> resources;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setTargetedAppIds(List<String> targetedAppIds) {
        this.targetedAppIds = targetedAppIds;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<OfferResource> getResources() {
        return resources;
    }

    public void setResources(List<OfferResource> resources) {
        this.resources = resources;
    }
}
