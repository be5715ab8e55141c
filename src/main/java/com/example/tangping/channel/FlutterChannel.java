/*
 * Bridges native Android code and a Flutter engine that was put into FlutterEngineCache under an
 * id. One shared instance wraps a MethodChannel on that engine's messenger. setMethodCallHandler
 * answers Dart's overlay-permission query, sendMessage pushes calls from native code to Dart, and
 * the remaining methods open or destroy the cached engine. The engine must be cached before
 * instance() first runs, because an unknown id makes the constructor fail at getDartExecutor.
 */
package com.example.tangping.channel;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

public class FlutterChannel {
    private  MethodChannel methodChannel;
    private  FlutterEngine flutterEngine;
    private static FlutterChannel flutterChannel;


    private FlutterChannel(String engineId, String flutterChannelName) {
        // 初始化 FlutterEngine 和 MethodChannel
        flutterEngine = FlutterEngineCache.getInstance().get(engineId);
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), flutterChannelName);
    }

    /**
     * Builds the instance on the first call only; later calls return that same object and ignore
     * both arguments.
     */
    public static FlutterChannel instance(String engineId, String flutterChannelName) {
        if (flutterChannel == null) {
            flutterChannel = new FlutterChannel(engineId, flutterChannelName);
        }
        return  flutterChannel;
    }

    public void setMethodCallHandler(Context context) {
        // Installing a handler replaces any earlier one, and this context is kept for every later
        // call.
        methodChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "getOverlayStatus":
                    getOverlayStatus(result, context);
                    break;
                case "requestOverplay":
                    break;
                case "setConfig":
                    break;
                default:
                    // Any method name not listed above reports not implemented back to Dart.
                    result.notImplemented();
            }
        });
    }

    private void getOverlayStatus(MethodChannel.Result result, Context context) {
        // True when the app may draw over other apps.
        Boolean status = Settings.canDrawOverlays(context);
        result.success(status);
    }

    public  void sendMessage(String method, Object message) {
        // 通道发送消息
        methodChannel.invokeMethod(method, message);
    }

    public void destroyEngine() {
        if (flutterEngine != null) {
            flutterEngine.destroy();
        }
    }

    /**
     * Opens a FlutterActivity running the cached engine with this id. The context should be an
     * Activity, because no new-task flag is set on the intent.
     */
    public void startActivity(Context context, String engineId) {
        Intent intent = FlutterActivity.withCachedEngine(engineId)
                .build(context);
        context.startActivity(intent);
    }
}
