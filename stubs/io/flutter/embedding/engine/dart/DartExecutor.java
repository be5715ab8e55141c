// Stand-in for Flutter's DartExecutor (the Flutter engine can't be had here). It is the engine's
// messenger; its Dart side is played by whoever holds the engine (StartApp, the tests): they call
// the app's handlers through invokeFromDart and read what the app sent through received.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> received = new HashMap<>();
    private boolean executing;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executing = true;
    }

    public boolean isExecutingDart() {
        return executing;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /**
     * The engine is destroyed: no more calls either way.
     */
    public synchronized void stop() {
        executing = false;
        handlers.clear();
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        if (executing) {
            received.computeIfAbsent(channel, k -> new ArrayList<>()).add(call);
        }
    }

    /**
     * The Dart side's calls to the app on a channel, in order.
     */
    public synchronized List<MethodCall> received(String channel) {
        return new ArrayList<>(received.getOrDefault(channel, new ArrayList<>()));
    }

    /**
     * The Dart side calls the app; with no handler on the channel the call is not implemented.
     */
    public Reply invokeFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        Reply reply = new Reply();
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /**
     * What the app answered to a call from the Dart side.
     */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean notImplemented;
        public Object result;
        public String errorCode;

        @Override
        public void success(Object result) {
            this.answered = true;
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.answered = true;
            this.errorCode = errorCode;
        }

        @Override
        public void notImplemented() {
            this.answered = true;
            this.notImplemented = true;
        }
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
