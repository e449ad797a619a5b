/*
 * Keeps a list of address records behind one static shared instance and tidies name fields as
 * records are read. When the receiverCountry and localeCountry settings both resolve to "JP", get
 * and getById fill a missing fullName or split fullName into last and first names. The result is
 * written back into the stored record, so later reads see the changed fields.
 */
package com.velnetia.meshcanvas.models;

import com.velnetia.meshcanvas.Main;

import java.util.ArrayList;

public class AddressModels extends ArrayList<AddressModels.AddressModel> {

    /**
     * Shared instance. getInstance creates it lazily and resetInstance empties it in place, so
     * existing references see the change. newInstance replaces it, so old references keep the
     * previous list.
     */
    public static AddressModels curAddressModels;

    public int activeId = 0;

    public static class AddressModel {
        public int id = 0;
        public String firstName = "";
        public String lastName = "";
        public String fullName = "";
        public String country = "";
        public String countryCode = "";
        public String address1 = "";
        public String address2 = "";
        public String city = "";
        public String stateSelectFull = "";
        public String stateSelect = "";
        public String stateSelectE = "";
        public String stateSelectCode = "";
        public String stateInput = "";
        public String zipCode = "";
        public String phone = "";
        public String phoneCode = "";
    }

    public static void updateInstance(AddressModels _curAddressModels) {
        curAddressModels = _curAddressModels;
    }

    public static AddressModels getInstance() {
        if (curAddressModels == null)
            curAddressModels = new AddressModels();

        return curAddressModels;
    }

    public static AddressModels resetInstance() {
        if (curAddressModels != null)
            curAddressModels.clear();
        else
            curAddressModels = new AddressModels();

        return curAddressModels;
    }

    public static AddressModels newInstance() {
        curAddressModels = new AddressModels();
        return curAddressModels;
    }

    /**
     * Returns null instead of throwing when idx is at or past the end; a negative idx still
     * reaches ArrayList.get and throws.
     */
    @Override
    public AddressModel get(int idx) {
        AddressModel m = null;
        if (idx < this.size()) {
            m = super.get(idx);

            boolean hasName = false;
            // receiverCountry defaults to "JP" when unset but localeCountry defaults to "", so
            // both settings must really resolve to "JP".
            if (Main.localStorage.getString("receiverCountry", "JP").equals("JP")) {
                if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
                    if (! m.fullName.equals(""))
                        hasName = true;

                    // Splits on single spaces with the family name first, e.g. "Yamada Taro" gives
                    // lastName "Yamada" and firstName "Taro". Words past the second are dropped.
                    if (hasName && m.firstName.equals("") && m.lastName.equals("")) {
                        String[] sa = m.fullName.split(" ");
                        if (sa.length > 0) {
                            m.lastName = sa[0];

                            if (sa.length > 1)
                                m.firstName = sa[1];
                        }
                    }

                    // With no fullName, it is built as lastName + " " + firstName, so two empty
                    // names give " ".
                    if (!hasName)
                        m.fullName = m.lastName + " " + m.firstName;
                }
            }
        }

        return m;
    }

    /**
     * Linear search that returns the first record with a matching id, or null. get(i) has already
     * normalized that record before this block repeats the same steps on it.
     */
    public AddressModel getById(int id) {
        AddressModel m = null;
        for (int i = 0; i < this.size(); i ++) {
            if (get(i).id == id) {
                m = super.get(i);

                boolean hasName = false;
                if (Main.localStorage.getString("receiverCountry", "JP").equals("JP")) {
                    if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
                        if (! m.fullName.equals(""))
                            hasName = true;

                        if (hasName && m.firstName.equals("") && m.lastName.equals("")) {
                            String[] sa = m.fullName.split(" ");
                            if (sa.length > 0) {
                                m.lastName = sa[0];

                                if (sa.length > 1)
                                    m.firstName = sa[1];
                            }
                        }

                        if (!hasName)
                            m.fullName = m.lastName + " " + m.firstName;
                    }
                }
                break;
            }
        }

        return m;
    }
}
