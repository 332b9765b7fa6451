package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's received message: only the members this project
 * calls, and a builder so that a message can be made without the push service.
 */
public final class RemoteMessage {
  private final Notification notification;
  private final Map<String, String> data;

  private RemoteMessage(Notification notification, Map<String, String> data) {
    this.notification = notification;
    this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
  }

  /** The notification payload, or null for a data-only message. */
  public Notification getNotification() {
    return notification;
  }

  public Map<String, String> getData() {
    return data;
  }

  public static final class Notification {
    private final String title;
    private final String body;

    Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }

  public static final class Builder {
    private final Map<String, String> data = new LinkedHashMap<>();
    private Notification notification;

    /**
     * This stub drops the recipient, whereas the Firebase builder keeps it for getTo.
     */
    public Builder(String to) {
    }

    public Builder addData(String key, String value) {
      data.put(key, value);
      return this;
    }

    /**
     * Firebase's builder has no such setter; this stub adds it so that a built message can carry a
     * notification payload.
     */
    public Builder setNotification(String title, String body) {
      notification = new Notification(title, body);
      return this;
    }

    public RemoteMessage build() {
      return new RemoteMessage(notification, data);
    }
  }
}
