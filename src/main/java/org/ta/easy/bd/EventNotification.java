package org.ta.easy.bd;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one event notice: a dialog the service shows at a step of the app. event_id says
 * where (1 pick-up map, 3 adding a card, 4 before the order, 5 cancelling, 6/7/8 choosing cash,
 * cashless or card, 11/12/13 car assigned, arrived, trip, 14 order complete, 15 unpaid); type_id 1
 * is a notice with one button, any other type needs its check box ticked. A notice that is not
 * reusable stays hidden once confirmed until its updated_at changes.
 */
public class EventNotification {

    /**
     * The storage keys use this id, not event_id: notice 12 of event 3 is kept under "event_12".
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("event_id")
    @Expose
    private Integer eventId;
    @SerializedName("type_id")
    @Expose
    private Integer typeId;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("body")
    @Expose
    private String body;
    @SerializedName("text_confirm")
    @Expose
    private String textConfirm;
    @SerializedName("img")
    @Expose
    private String img;
    /**
     * Stored unboxed with putBoolean when the notice is confirmed.
     */
    @SerializedName("reusable")
    @Expose
    private Boolean reusable;
    /**
     * Kept as text; Utility.getDate turns it into the long stored under "event_data" plus the id,
     * which tells whether the notice changed since it was confirmed.
     */
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;

    public Integer getId() {
        return id;
    }

    public Integer getEventId() {
        return eventId;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Markdown.
     */
    public String getBody() {
        return body;
    }

    /**
     * Markdown shown next to the check box.
     */
    public String getTextConfirm() {
        return textConfirm;
    }

    /**
     * Image path; null, blank or "null" means no image.
     */
    public String getImg() {
        return img;
    }

    public Boolean getReusable() {
        return reusable;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
