/*
 * Wraps a Flutter EventChannel so native code can send events, errors and end-of-stream without
 * tracking whether Dart is listening. The stream handler stores the sink when a listener
 * subscribes and clears it on cancel. Each send method reads the current sink once and silently
 * drops the call when no listener is attached.
 */
package com.tortator.xiaobu;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import u5.Checks;

public final class BetterEventChannel {
   private final EventChannel channel;
   private EventChannel.EventSink eventSink;

   public BetterEventChannel(BinaryMessenger messenger, String channelName) {
      Checks.checkNotNullParameter(messenger, "messenger");
      Checks.checkNotNullParameter(channelName, "channelName");
      this.channel = new EventChannel(messenger, channelName);
      this.channel.setStreamHandler(new EventChannel.StreamHandler() {
         public void onListen(Object arguments, EventChannel.EventSink events) {
            BetterEventChannel.this.eventSink = events;
         }

         public void onCancel(Object arguments) {
            BetterEventChannel.this.eventSink = (EventChannel.EventSink)null;
         }
      });
   }

   public final void success(Object event) {
      Checks.checkNotNullParameter(event, "event");
      // The local copy means the null check and the call use the same sink even if onCancel clears
      // the field in between.
      EventChannel.EventSink sink = this.eventSink;
      if(sink != null) {
         sink.success(event);
      }

   }

   public final void error(String code, String message, Object details) {
      Checks.checkNotNullParameter(code, "code");
      EventChannel.EventSink sink = this.eventSink;
      if(sink != null) {
         sink.error(code, message, details);
      }

   }

   public final void endOfStream() {
      EventChannel.EventSink sink = this.eventSink;
      if(sink != null) {
         sink.endOfStream();
      }

   }
}
