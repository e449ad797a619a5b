/*
 * Holds the saved payer entries as a list and keeps one shared list in the static
 * curPaymentModels. When the receiverCountry and localeCountry settings are both "JP", both
 * lookups fill in name fields on the stored entry itself, so the change persists in the list. The
 * static methods reuse, empty, replace or install the shared list.
 */
package com.velnetia.meshcanvas.models;

import com.velnetia.meshcanvas.Main;

import java.util.ArrayList;

public class PaymentModels extends ArrayList<PaymentModels.PaymentModel>{

    public int activeId = 0;

    public static class PaymentModel {
        public int id = 0;
        public String firstName = "";
        public String lastName = "";
        public String fullName = "";
        public String email = "";
    }

    /**
     * Returns null for an index at or past the end, but a negative index still reaches
     * ArrayList.get and throws. A fullName of "A B" with empty parts gives lastName "A" and
     * firstName "B"; only the first two tokens are used.
     */
    public PaymentModel get(int index) {
        PaymentModel tmpPaymentModel = null;
        if(index < this.size()) {
            PaymentModel myPaymentModel = super.get(index);
            String receiverCountry = Main.localStorage.getString("receiverCountry", "JP");
            if(receiverCountry.equals("JP")) {
                if(Main.localStorage.getString("localeCountry", "").equals("JP")) {
                    boolean hasFullName = !myPaymentModel.fullName.equals("");
                    boolean firstNameEmpty = myPaymentModel.firstName.equals("");
                    boolean lastNameEmpty = myPaymentModel.lastName.equals("");
                    if(hasFullName && firstNameEmpty && lastNameEmpty) {
                        String[] fullNameArr = myPaymentModel.fullName.split(" ");
                        // This check matters: a fullName of " " splits into an empty array, so
                        // both parts stay empty.
                        if(fullNameArr.length > 0) {
                            myPaymentModel.lastName = fullNameArr[0];
                            if(fullNameArr.length > 1) {
                                myPaymentModel.firstName = fullNameArr[1];
                            }
                        }
                    }
                    // If all three names were empty, fullName becomes a single space, which later
                    // calls treat as a filled name.
                    if(myPaymentModel.fullName.equals("")) {
                        myPaymentModel.fullName = myPaymentModel.lastName+" "+myPaymentModel.firstName;
                    }
                }
            }

            tmpPaymentModel = myPaymentModel;
        }
        return tmpPaymentModel;
    }

    public PaymentModel getById(int id) {
        PaymentModel returnPaymentModel = null;
        for (int i = 0; i < this.size(); i++) {
            PaymentModel myPaymentModel = super.get(i);
            // The match test goes through the overridden get, which already normalises the entry,
            // and the block below repeats those steps on the same object. The first entry with a
            // matching id wins, and the result is null if none matches.
            if(get(i).id == id) {
                String receiverCountry = Main.localStorage.getString("receiverCountry", "JP");
                if(receiverCountry.equals("JP")) {
                    if(Main.localStorage.getString("localeCountry", "").equals("JP")) {
                        boolean hasFullName = !myPaymentModel.fullName.equals("");
                        boolean firstNameEmpty = myPaymentModel.firstName.equals("");
                        boolean lastNameEmpty = myPaymentModel.lastName.equals("");
                        if(hasFullName && firstNameEmpty && lastNameEmpty) {
                            String[] fullNameArr = myPaymentModel.fullName.split(" ");
                            if(fullNameArr.length > 0) {
                                myPaymentModel.lastName = fullNameArr[0];
                                if(fullNameArr.length > 1) {
                                    myPaymentModel.firstName = fullNameArr[1];
                                }
                            }
                        }
                        if(myPaymentModel.fullName.equals("")) {
                            myPaymentModel.fullName = myPaymentModel.lastName+" "+myPaymentModel.firstName;
                        }
                    }
                }
                returnPaymentModel = myPaymentModel;
                break;
            }
        }
        return  returnPaymentModel;
    }

    public static PaymentModels curPaymentModels;

    public static PaymentModels getInstance() {
        if(null == curPaymentModels) {
            curPaymentModels = new PaymentModels();
        }
        return curPaymentModels;
    }

    /**
     * Empties the existing list in place, so every holder sees it empty; newInstance instead swaps
     * in a new list and leaves the old one intact.
     */
    public static PaymentModels resetInstance() {
        if(null != curPaymentModels) {
            curPaymentModels.clear();
        } else {
            curPaymentModels = new PaymentModels();
        }
        return curPaymentModels;
    }

    public static PaymentModels newInstance() {
        curPaymentModels = new PaymentModels();
        return curPaymentModels;
    }

    /**
     * Passing null here makes the next getInstance build a fresh empty list.
     */
    public static void updateInstance(PaymentModels paymentModels) {
        if(null != curPaymentModels) {
            curPaymentModels = null;
        }
        curPaymentModels = paymentModels;
    }
}
