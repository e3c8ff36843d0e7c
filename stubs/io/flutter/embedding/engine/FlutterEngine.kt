// Stand-in for Flutter's engine (no registry serves it): it runs no Dart, it holds the messenger.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = BinaryMessenger()
}
