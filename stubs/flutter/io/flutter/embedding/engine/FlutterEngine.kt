/*
 * Stand-in for the Flutter engine (the host program): it runs no Dart, it only holds the
 * messenger that the channels register on.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
