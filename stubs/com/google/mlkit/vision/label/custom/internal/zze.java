// Stand-in for ML Kit's custom image labeler type; only passed to a constructor.
package com.google.mlkit.vision.label.custom.internal;

public class zze {
}
