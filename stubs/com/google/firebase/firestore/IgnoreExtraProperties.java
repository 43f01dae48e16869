// Stand-in for Firestore's @IgnoreExtraProperties (not served): a document's fields that the class
// lacks are skipped when it is read (the stand-in skips them for every class).
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
