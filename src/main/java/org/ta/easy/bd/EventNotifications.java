package org.ta.easy.bd;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of the service's whole list of event notices, {"event_notifications":[...]}.
 */
public class EventNotifications {

    @SerializedName("event_notifications")
    @Expose
    private List<EventNotification> eventNotifications = new ArrayList<>();

    public List<EventNotification> getEventNotifications() {
        return eventNotifications;
    }
}
