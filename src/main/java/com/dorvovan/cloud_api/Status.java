package com.dorvovan.cloud_api;

/**
 * Numeric result codes with English texts. desc() maps a code to its text and needs an instance,
 * though it reads no state.
 */
public class Status {

    // 响应状态码
    public static final int SUCCESS        = 200;
    // 错误response[msg]

    // 预置错误
    public static final int FAIL                       = 1001;       // "Fail";
    public static final int ONLY_SUPPORT_POST          = 1002;       // "Only support POST requests";
    public static final int ERROR_REQUEST              = 1003;       // "Error request, please access correctly."
    public static final int REQUIRED_PARAMETER         = 1004;       // "Required Request Parameters cannot be empty."
    public static final int NO_CHANNEL_PARTNER         = 1005;       // "Channel partner does not exist or does not have API access permissions."
    public static final int BAD_SIGNATURE              = 1006;       // "Signature verification failed, the signature is incorrect, please make a correct request.";
    /**
     * BAD_SN, NO_PERMISSION, NO_SN and FAILED_ADD have no inline text here; theirs lives only in
     * desc().
     */
    public static final int BAD_SN                     = 1007;
    public static final int NO_PERMISSION              = 1008;
    public static final int UNKNOWN_ERROR              = 9999;

    // 1个预置系统错误
    public static final int SYSTEM_EXCEPTION           = -1;        // "System exception";

    // 1个预置error
    public static final int INVALID_PARAMETER          = 2;

    // 预置error
    public static final int NO_SN                      = 900007;

    public static final int MERCHANT_EXIST             = 1005001; // "Merchant already exists, do not add again.";
    public static final int INVALID_MERCHANT           = 1005002; // "This merchant does not belong to the channel partner you belong to."
    public static final int DUPLICATED_TID             = 1005003; // "TID (Terminal ID) is duplicated.";
    public static final int TID_ALREADY_BOUND_TO_DEVICE= 1005004; // "The terminal is already bound to a device.";
    public static final int DUPLICATED_PARTNER         = 100605;  // "Parameter is duplicated."

    public static final int FAILED_ADD                 = 1006001;


    // 其它error
    public static final int TID_ALREADY_BOUND_TO_MERCHANT = 1008003; // "This terminal is already bound to a merchant's terminal.";
    public static final int NO_AUTHORITY_BIND             = 1008006; // "You do not have the authority to bind the device to this merchant's terminal.";
    public static final int TID_ALREADY_BOUND_TO_MERCHANT_DEVICE = 1008004; // "This merchant's terminal is already bound to a device.";


    
    public Status() {
        


    }

    /**
     * Each constant used as a case needs a distinct value, or the switch will not compile.
     * Unlisted codes fall back to a generic text; for example, desc(1234) returns "Unknown Status
     * (1234)".
     */
    public String desc(int code) {

        switch (code) {

            case SUCCESS:       return "Success";
            case FAIL:          return "Fail";
            case ONLY_SUPPORT_POST:
                return "Only support POST requests";
            case ERROR_REQUEST: return "Error request, please access correctly.";
            case REQUIRED_PARAMETER:    return "Required Request Parameters cannot be empty.";
            case NO_CHANNEL_PARTNER:
                return "Channel partner does not exist or does not have API access permissions.";
            case BAD_SIGNATURE:
                return "Signature verification failed, the signature is incorrect, please make a correct request.";
            case BAD_SN:
                return "The current SN does not match the channel partner's ownership, please confirm.";
            case SYSTEM_EXCEPTION: return "System exception";
            case UNKNOWN_ERROR: return "Unknown error";
            case INVALID_PARAMETER: return "Invalid parameters";
            case DUPLICATED_PARTNER:
                return "Parameter is duplicated.";
            case NO_SN:         return "Machine corresponding to SN does not exist";
            case MERCHANT_EXIST:
                return "Merchant already exists, do not add again.";
            case INVALID_MERCHANT:
                return "This merchant does not belong to the channel partner you belong to.";
            case DUPLICATED_TID:return "TID (Terminal ID) is duplicated.";
            case TID_ALREADY_BOUND_TO_DEVICE:
                return "The terminal is already bound to a device.";
            case FAILED_ADD:    return "Failed to add new data.";

            case TID_ALREADY_BOUND_TO_MERCHANT:
                return "This terminal is already bound to a merchant's terminal.";
            case NO_AUTHORITY_BIND:
                return "You do not have the authority to bind the device to this merchant's terminal.";
            case TID_ALREADY_BOUND_TO_MERCHANT_DEVICE:
                return "This merchant's terminal is already bound to a device.";

            case NO_PERMISSION: return "No permission for this interface request";

            default:
                return "Unknown Status (" + code + ")";
        }
    }

}
