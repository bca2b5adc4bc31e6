// Stand-in for ML Kit's default image labeler type; only passed to a constructor.
package com.google.mlkit.vision.label.defaults.internal;

public class zzd {
}
