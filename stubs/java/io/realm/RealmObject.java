// Stands in for Realm Java's RealmObject: the base class of the stored model classes.
package io.realm;

public abstract class RealmObject {
}
