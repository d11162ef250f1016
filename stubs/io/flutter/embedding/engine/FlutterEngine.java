// Stand-in for Flutter's FlutterEngine: its DartExecutor is the messenger of its channels.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public static class DartExecutor extends BinaryMessenger {
        public BinaryMessenger getBinaryMessenger() {
            // Gives the executor itself; Flutter's gives a separate messenger object.
            return this;
        }
    }
}
