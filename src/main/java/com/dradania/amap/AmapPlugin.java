/*
 * Converts GPS coordinates for Dart over the "amap" method channel. onAttachedToEngine stores the
 * application context and registers this handler. onMethodCall answers "convert" by passing each
 * latitude/longitude pair through a CoordinateConverter built on that context. It replies with a
 * flat list in the same pair order, and any other method gets notImplemented.
 */
package com.dradania.amap;

import android.content.Context;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class AmapPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private Context mContext;

    public AmapPlugin() {}

    public AmapPlugin(Context context) {
        mContext = context;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        mContext = binding.getApplicationContext();
        new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "amap").setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("convert")) {
            List<Double> ps = new ArrayList<>();
            if (call.hasArgument("points")) {
                // 緯度・経度が交互に並んだフラットなリスト
                List<Double> src = call.argument("points");
                // Integer division pairs up the values, so an odd-length list drops its last
                // value: five values give a count of 2 and four outputs.
                int count = src.size() / 2;
                // One converter with the GPS source type is reused for every pair; only its
                // coordinate changes from one iteration to the next.
                CoordinateConverter converter = new CoordinateConverter(mContext).from(CoordinateConverter.CoordType.GPS);
                for (int i = 0; i < count; i++) {
                    try {
                        DPoint dPoint = new DPoint(src.get(i * 2), src.get(i * 2 + 1));
                        DPoint dest = converter.coord(dPoint).convert();
                        ps.add(dest.getLatitude());
                        ps.add(dest.getLongitude());
                    } catch (Exception ex) {
                        // A failed pair still adds two zeros, so output positions 2k and 2k+1 stay
                        // aligned with input pair k.
                        ps.add(0.0);
                        ps.add(0.0);
                        ex.printStackTrace();
                    }
                }
            }
            // A call without "points" replies with an empty list rather than an error.
            result.success(ps);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        mContext = null;
    }
}
