/*
 * Carries a project's order records as an immutable data-transfer value and converts them to and
 * from JSON. Each record holds an order id, a timestamp and an overall order hash. The collection
 * is stored under a caller-chosen key as an object whose "list" array holds one object per record,
 * in list order.
 */
package de.brilaro.cewe.project;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Optional;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

public class DTOrderInformation extends ImmutableDataTransfer<DTOrderInformation.CWOrderInformations> {
    public DTOrderInformation(CWOrderInformations value) {
        super(value);
    }

    @Override
    public ImmutableDataTransfer<CWOrderInformations> setValue(CWOrderInformations value) {
        return null;
    }

    /**
     * The constructor takes the order id first and the timestamp second, which differs from the
     * field order. read and write use the lower-case keys orderid, timestamp and overallorderhash.
     */
    public static final class CWOrderInfomation implements Serializable {
        private final String mTimestamp;
        private final String mOrderId;
        private final String mOverallOrderHash;

        public CWOrderInfomation(String orderId, String timestamp, String overallOrderHash) {
            mTimestamp = timestamp;
            mOrderId = orderId;
            mOverallOrderHash = overallOrderHash;
        }

        public String getTimestamp() {
            return mTimestamp;
        }

        public String getOrderId() {
            return mOrderId;
        }

        public String getOverallOrderHash() {
            return mOverallOrderHash;
        }

        static CWOrderInfomation read(JSONObject src) {
            return new CWOrderInfomation(src.getString("orderid"), src.getString("timestamp"), src.getString("overallorderhash"));
        }

        void write(JSONObject dst) {
            dst.put("orderid", mOrderId);
            dst.put("timestamp", mTimestamp);
            dst.put("overallorderhash", mOverallOrderHash);
        }
    }

    /**
     * The record list is stored as given, not copied. The factories hand over fresh ArrayLists,
     * while read wraps its list with Collections.unmodifiableList.
     */
    public static final class CWOrderInformations {

        private List<CWOrderInfomation> mInformations;

        public static CWOrderInformations empty() {
            return new CWOrderInformations(new ArrayList<CWOrderInfomation>(0));
        }

        public static CWOrderInformations create(CWOrderInfomation... information) {
            ArrayList<CWOrderInfomation> list = new ArrayList<>();
            for (CWOrderInfomation info : information) {
                list.add(info);
            }

            return new CWOrderInformations(list);
        }

        /**
         * Appends the new records after the existing ones, and a null infos or a null list inside
         * it contributes nothing; e.g. two existing records plus one new one give three, in that
         * order.
         */
        public static CWOrderInformations create(CWOrderInformations infos, CWOrderInfomation... information) {
            ArrayList<CWOrderInfomation> list = new ArrayList<>();
            if (infos != null && infos.getOrderInformations() != null) {
                for (CWOrderInfomation info : infos.getOrderInformations()) {
                    list.add(info);
                }
            }

            for (CWOrderInfomation info : information) {
                list.add(info);
            }

            return new CWOrderInformations(list);
        }


        CWOrderInformations(List<CWOrderInfomation> informations) {
            mInformations = informations;
        }

        public List<CWOrderInfomation> getOrderInformations() {
            return mInformations;
        }


        /**
         * Returns none when the key is absent. A present key must hold an object with a "list"
         * array, which is read element by element in order.
         */
        public static Optional<CWOrderInformations> read(String key, JSONObject src) {
            JSONObject child = src.optJSONObject(key);
            if (child == null) {
                return Optional.none();
            }

            JSONArray array = child.getJSONArray("list");
            List<CWOrderInfomation> list = new ArrayList<>(array.length());
            for (int i = 0, l = array.length(); i < l; i++) {
                list.add(CWOrderInfomation.read(array.getJSONObject(i)));
            }

            return Optional.some(new CWOrderInformations(Collections.unmodifiableList(list)));
        }


        /**
         * Produces the layout that read expects and replaces any value already stored under key in
         * dst.
         */
        public void write(String key, JSONObject dst) {
            JSONArray array = new JSONArray();
            for (CWOrderInfomation i : mInformations) {
                JSONObject tmp = new JSONObject();
                i.write(tmp);
                array.put(tmp);
            }

            JSONObject node = new JSONObject();
            node.put("list", array);
            dst.put(key, node);

        }
    }
}
