/*
 * Holds one open-course record as plain mutable data: Lombok's @Data generates getters, setters,
 * equals, hashCode and toString, and every value except the group list is stored as a String.
 */
package com.peldavo.touchclass.model;

import com.google.gson.JsonArray;
import lombok.Data;

@Data
public class OpenCourseData {
    private String Cs_Name;
    private String Cs_Desc;
    /**
     * Dates, counts and flags below are all kept as raw strings, so this class does no parsing or
     * validation.
     */
    private String Cs_Date;
    private String Cs_Order;
    private String CsT_Id;
    private String CtV_Id;
    private String CsT_Type;
    private String CsT_Day;
    private String CsT_Reg_StartDate;
    private String CsT_Reg_EndDate;
    private String CsT_StartDate;
    private String CsT_EndDate;
    private String CsT_ReviewDay;
    private String CsT_OrderStudy;
    private String CsT_Opinion;
    private String CsT_CountDown;
    private String CsT_Curr_Open;
    private String CsT_is_View;
    private String CsT_View_Mode;
    private String Ct_Img;
    private String Cs_New;
    private String Cst_Status;
    private String Mc_StartDate;
    private String Mc_EndDate;
    private String Mc_ReviewDate;
    /**
     * Kept as a raw Gson JsonArray, so callers read its elements as untyped JSON.
     */
    private JsonArray group;
}
