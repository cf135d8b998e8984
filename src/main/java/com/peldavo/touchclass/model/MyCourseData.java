/*
 * Carries course items and a separate list of groups, all values kept as strings, with Lombok's
 * @Data supplying accessors, equals, hashCode and toString.
 */
package com.peldavo.touchclass.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class MyCourseData {
    @Data
    public class Item implements Serializable{
        private String Mc_Seq;
        private String Mc_Id;
        private String CsT_Id;
        private String Mc_StartDate;
        private String Mc_EndDate;
        private String Mc_ReviewDate;
        private String Mc_Favorite;
        private String CtV_Id;
        private String Ct_Img;
        private String Cs_Name;
        private String Cs_Desc;
        private String Cs_Order;
        private String CsT_Curr_Open;
        private String CsT_is_View;
        private String CsT_View_Mode;
        private String Cc_Cnt;
        private String Op_Cnt;
        /**
         * Kept as a raw list (Gson's maps) rather than typed objects, so readers must walk its
         * elements themselves.
         */
        private List group;
        /**
         * Stored as a string like every other field, so any arithmetic must parse it first.
         */
        private String percent;
    }

    @Data
    public class Group {
        private String Gr_Id;
        private String Gr_Name;
        private String Gr_Parent;
    }
    private List<Item> items;
    /**
     * Nothing in the code links these groups to each item's own group list.
     */
    private List<Group> groups;

}
