// Stand-in for Flutter's BinaryMessenger: the handlers of one engine under their channel names.
package io.flutter.plugin.common;

import java.util.HashMap;

/**
 * A plain map here; Flutter's is an interface that sends bytes.
 */
public class BinaryMessenger extends HashMap<String, Object> {
}
