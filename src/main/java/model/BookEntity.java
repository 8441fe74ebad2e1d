package model;

import io.realm.RealmObject;

/** The book table of a Bible realm; the app reads book metadata from its resources instead. */
public class BookEntity extends RealmObject {
}
