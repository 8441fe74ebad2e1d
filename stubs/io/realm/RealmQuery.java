// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Conditions on the Java fields of one model class. Conditions are joined by AND unless or()
 * stands between them; AND binds tighter than OR; beginGroup()/endGroup() nest. Integer conditions
 * work on int and long fields. Case.INSENSITIVE compares with String.toLowerCase (equalsIgnoreCase
 * for equalTo). Null field values never match contains, beginsWith or endsWith.
 */
public final class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> type;
    /** Open groups, innermost first; each is a list of OR-ed lists of AND-ed conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
        groups.push(newGroup());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return add(field(fieldName, String.class), sameText(value, casing));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(field(fieldName, int.class, Integer.class, long.class, Long.class), sameNumber(value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(field(fieldName, boolean.class, Boolean.class), v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(field(fieldName, String.class), sameText(value, Case.SENSITIVE).negate());
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(field(fieldName, int.class, Integer.class, long.class, Long.class), sameNumber(value).negate());
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::contains);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::startsWith);
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::endsWith);
    }

    /** AND is the default join, so this only reads well. */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        if (terms().isEmpty()) {
            throw new IllegalStateException("Missing left-hand side of OR");
        }
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        Predicate<Object> group = matcher(groups.pop(), false);
        terms().add(group);
        return this;
    }

    /**
     * Sorts the results by the field, nulls first when ascending. Sorts are stable and applied in
     * call order, so the last sort call is the main key.
     */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = RealmStore.field(type, fieldName);
        Comparator<Object> order = Comparator.comparing(row -> (Comparable<Object>) RealmStore.get(field, row),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        sorts.add(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return this;
    }

    /** The matching stored objects, in table order unless sorted. */
    public RealmResults<E> findAll() {
        List<E> rows = realm.find(type, completeMatcher());
        for (Comparator<Object> sort : sorts) {
            rows.sort(sort);
        }
        return new RealmResults<>(rows);
    }

    /** The first object of findAll(), or null. */
    public E findFirst() {
        List<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return realm.find(type, completeMatcher()).size();
    }

    private Predicate<Object> completeMatcher() {
        if (groups.size() != 1) {
            throw new IllegalStateException("Missing endGroup()");
        }
        return matcher(groups.peek(), true);
    }

    /** The group's test; an empty group matches everything only where emptyMatchesAll. */
    private static Predicate<Object> matcher(List<List<Predicate<Object>>> group, boolean emptyMatchesAll) {
        if (group.get(group.size() - 1).isEmpty() && (group.size() > 1 || !emptyMatchesAll)) {
            throw new IllegalStateException("Missing condition after OR or in an empty group");
        }
        return row -> group.stream().anyMatch(terms -> terms.stream().allMatch(term -> term.test(row)));
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    /** The AND-ed conditions being collected. */
    private List<Predicate<Object>> terms() {
        List<List<Predicate<Object>>> group = groups.peek();
        return group.get(group.size() - 1);
    }

    private RealmQuery<E> add(Field field, Predicate<Object> valueTest) {
        terms().add(row -> valueTest.test(RealmStore.get(field, row)));
        return this;
    }

    private Field field(String fieldName, Class<?>... allowedTypes) {
        Field field = RealmStore.field(type, fieldName);
        if (!Arrays.asList(allowedTypes).contains(field.getType())) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + RealmStore.tableName(type)
                    + " is a " + field.getType().getSimpleName() + " and can't be compared with this condition");
        }
        return field;
    }

    private RealmQuery<E> text(String fieldName, String value, Case casing, BiPredicate<String, String> test) {
        boolean fold = casing == Case.INSENSITIVE;
        String wanted = value != null && fold ? value.toLowerCase(Locale.ROOT) : value;
        return add(field(fieldName, String.class), v -> v != null && wanted != null
                && test.test(fold ? ((String) v).toLowerCase(Locale.ROOT) : (String) v, wanted));
    }

    private static Predicate<Object> sameText(String value, Case casing) {
        return v -> casing == Case.INSENSITIVE && v != null && value != null
                ? value.equalsIgnoreCase((String) v) : Objects.equals(v, value);
    }

    private static Predicate<Object> sameNumber(Integer value) {
        return v -> value == null ? v == null : v != null && ((Number) v).longValue() == value;
    }
}
