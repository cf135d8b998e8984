/*
 * Holds a list of group entries, each a set of string fields; Lombok's @Data generates accessors,
 * equals, hashCode and toString at both levels.
 */
package com.peldavo.touchclass.model;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Data;

@Data
public class Groups {
    @Data
    public class Group implements Serializable{
        private String Cp_Id;
        private String Cp_Name;
        private String Cp_SiteLogo;
        private String Mb_Home;
        private String Mb_Status;
        private String Mb_Date;
    }
    private ArrayList<Group> items;

}
