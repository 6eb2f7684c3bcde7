package com.telvitra.kongdoctor;

/**
 * Groups the integer codes for errors, service types, order states, order actions and payment
 * channels into nested classes.
 */
public class Constants {
    public static class ErrorCode {
        public static final int GENERAL = 0;
        public static final int PARAMETER = 1;
        public static final int OBJ_NOT_FOUND = 2;
        public static final int WRONG_DATA = 3;
    }

    public static class ServerType {
        /**
         * Zero stands for an unknown service type, and the real service types run from 1 to 4.
         */
        public static final int ServiceTypeUnknown = 0;
        public static final int ServiceTypeInstall = 1;
        public static final int ServiceTypeMoving = 2;
        public static final int ServiceTypeMaintance = 3;
        public static final int ServiceTypeRepair = 4;
    }

    public static class OrderState {
        /**
         * The states count up from 1 (Creation) to 10 (Close) along an order's life, with 0
         * meaning unknown.
         */
        public static final int UNKNOWN = 0;
        public static final int Creation = 1;
        public static final int Dispatching = 2;
        public static final int Dispatched = 3;
        public static final int Worker_Confirm_Dispatch = 4;
        public static final int Estimated = 5;
        public static final int Paid = 6;
        public static final int Job_Working = 7;
        public static final int Job_Finish = 8;
        public static final int Reviewed = 9;
        public static final int Close = 10;
    }

    public static class OrderAction {
        /**
         * Action numbers are a separate sequence from state numbers, so Close is 11 here but 10 in
         * OrderState and the two must not be swapped.
         */
        public static final int UNKNOWN = 0;
        public static final int Customer_Create = 1;
        public static final int Customer_Cancel = 2;
        public static final int Dispatch = 3;
        public static final int Worker_Confirm_Dispatch = 4;
        public static final int Worker_Cancel_Dispatch = 5;
        public static final int Worker_Estimate = 6;
        public static final int Customer_Pay = 7;
        public static final int Start_Job = 8;
        public static final int Finish_Job = 9;
        public static final int Customer_Review = 10;
        public static final int Close = 11;
    }

    public static class PayChannel {
        /**
         * These indices match the order of the labels in AppConfig.sPayChannels.
         */
        public static final int WXPAY = 0;
        public static final int ALIPAY = 1;
    }

}
