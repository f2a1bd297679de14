package de.brilaro.cewe.resources.provider.keyaccountgroupprovider;

import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keyaccount groups from the resource database's table keyaccount_groups(groupId, keyaccountId,
 * language, country, generic): which keyaccount stands for a group (e.g. "multicustomer") in a
 * country and language.
 */
public class ImplKeyaccountGroupProvider implements KeyaccountGroupProvider {

    private static final String SELECT = "SELECT groupId, keyaccountId, language, country, generic FROM keyaccount_groups";

    private final Connection mConnection;

    public ImplKeyaccountGroupProvider(Connection connection) {
        mConnection = connection;
    }

    @Override
    public List<Entry> getEntries(String id) throws EntityNotFoundException {
        List<Entry> r = query(SELECT + " WHERE groupId = ?", id);
        if (r.isEmpty()) {
            throw new EntityNotFoundException("no keyaccount group " + id);
        }
        return r;
    }

    @Override
    public List<Entry> getEntries(int id) {
        return query(SELECT + " WHERE keyaccountId = ?", id);
    }

    /**
     * The entry of the group for the locale's country and language; failing that, the one for the
     * country alone.
     */
    @Override
    public Entry getEntry(String keyaccount, Locale locale) throws EntityNotFoundException {
        Entry countryOnly = null;
        for (Entry e : getEntries(keyaccount)) {
            Locale l = e.getLocale();
            if (l.getCountry().equalsIgnoreCase(locale.getCountry())) {
                if (l.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
                    return e;
                }
                if (countryOnly == null) {
                    countryOnly = e;
                }
            }
        }
        if (countryOnly == null) {
            throw new EntityNotFoundException("no keyaccount for group " + keyaccount + " in " + locale);
        }
        return countryOnly;
    }

    @Override
    public List<Group> getGroups() {
        Map<String, Group> groups = new LinkedHashMap<>();
        for (Entry e : query(SELECT + " ORDER BY groupId", null)) {
            if (!groups.containsKey(e.getGroupId())) {
                groups.put(e.getGroupId(), new Group(e.getGroupId(), e.isGeneric()));
            }
        }
        return new ArrayList<>(groups.values());
    }

    private List<Entry> query(String sql, Object param) {
        List<Entry> r = new ArrayList<>();
        try (PreparedStatement st = mConnection.prepareStatement(sql)) {
            if (param != null) {
                st.setObject(1, param);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    r.add(new Entry(rs.getString(1), rs.getInt(2), new Locale(rs.getString(3), rs.getString(4)),
                            rs.getBoolean(5)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read keyaccount groups", e);
        }
        return r;
    }
}
