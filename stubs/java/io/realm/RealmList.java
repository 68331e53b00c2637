// Stands in for Realm Java's RealmList: a plain list held by a model object.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
