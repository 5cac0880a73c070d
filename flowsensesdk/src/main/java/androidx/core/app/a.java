/*
 * Declares an abstract, memberless subclass of JobIntentService that adds no behavior.
 */
package androidx.core.app;

public abstract class a extends JobIntentService {
}
