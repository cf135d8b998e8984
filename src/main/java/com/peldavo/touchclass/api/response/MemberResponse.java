/*
 * Serializable member account fields with Lombok-generated accessors, equality and toString.
 */
package com.peldavo.touchclass.api.response;

import java.io.Serializable;

import lombok.Data;

@Data
public class MemberResponse implements Serializable {
	private String oAuth_Uuid, Mb_Mail, Mb_Name, Mb_Status, is_Changed_Pw, Last_Pw_Date, Cp_Id;
}
