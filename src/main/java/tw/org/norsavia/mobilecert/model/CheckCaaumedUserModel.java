/*
 * Wraps a reply made of a status, a message and a nested Result carrying an employee code and
 * name. Gson fills the outer fields from status, message and result, and builds the Result from
 * the object under result.
 */
package tw.org.norsavia.mobilecert.model;

import com.google.gson.annotations.SerializedName;

/**
 * Check Caaumed User Model
 *
 * 檢查Caaumed User物件
 *
 */
public class CheckCaaumedUserModel {

    /**
     * Unlike in BasiceModel, status here is a String, so a JSON number such as 200 is read in as
     * the text "200".
     */
    @SerializedName("status")
    private String strStatus;

    @SerializedName("message")
    private String strMessage;

    @SerializedName("result")
    private Result result;

    /**
     * Null when the reply had no result object, so callers must check it before reading the
     * employee fields.
     */
    public Result getResult() {
        return result;
    }

    public String getStrMessage() {
        return strMessage;
    }

    public String getStrStatus() {
        return strStatus;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setStrMessage(String strMessage) {
        this.strMessage = strMessage;
    }

    public void setStrStatus(String strStatus) {
        this.strStatus = strStatus;
    }

    /**
     * 結果
     */
    public static class Result{

        @SerializedName("empCode")
        private String strEmpCode;

        @SerializedName("empName")
        private String strEmpName;

        public String getStrEmpCode() {
            return strEmpCode;
        }

        public String getStrEmpName() {
            return strEmpName;
        }

        public void setStrEmpCode(String strEmpCode) {
            this.strEmpCode = strEmpCode;
        }

        public void setStrEmpName(String strEmpName) {
            this.strEmpName = strEmpName;
        }
    }
}
