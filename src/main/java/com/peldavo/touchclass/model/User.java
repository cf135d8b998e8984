package com.peldavo.touchclass.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Class Name : User <br>
 * VO (Value Object) Class로 유저의 정보 저장을 위한 메소드들로 구성되어 있습니다. 아래의 값은 패킷 JSONObject 의 형태입니다. <br>
 * {"oAuth_Uuid":"[String] (유저의 고유번호)",
 * "Mb_Name":"[String] (유저의 이름)",
 * "Mb_Mail":"[String] (유저의 이메일)",
 * "Mb_Img":"[String] (유저의 프로필 이미지)",
 * "Mb_Desc":"[String] (유저의 상태메세지)",
 * "Mb_Buseo":"[String] (유저의 역할)",
 * "Mb_Status":"[String] (유저의 상태)",
 * "is_Support":"[String] (유저가 지원자로 지원할 수 있는지 판별하는 값)",
 * "Frame_AppImg":"[String] (유저의 프레임 이미지의 파일 경로)",
 * "Sel_Buseo":{"[String] (키)":"[String] (값)"},
 * "gamification":{
 *      "isUse":"[String] (유저의 게임화 기능 사용 여부)",
 *      "View":"[String] (게임화 기능을 클라이언트에 보여줄 것인지에 대한 여부)",
 *      "Badge_Get_Cnt":"[String] (유저가 획득한 뱃지의 개수)",
 *      "Frame_Get_Cnt":"[String] (유저가 획득한 프레임의 개수)",
 *      "My_Point":"[String] (유저의 포인트)",
 *      "Favorite_Badge":[
 *          {"Badge_Name":"[String] (뱃지의 이름)",
 *           "Badge_Cnt":"[String] (뱃지를 몇번 받았는지에 대한 개수)",
 *           "Badge_ID":"[String] (뱃지의 고유 번호)",
 *           "Badge_Point":"[String] (뱃지의 포인트)",
 *           "Badge_AppImg_On":"[String] (획득한 뱃지의 이미지)",
 *           "Badge_AppImg_Off":"[String] (획득하지 않은 뱃지의 이미지)",
 *           "is_Favorite":"[String] (유저의 대표뱃지 여부)"}
 *  ]}}
 */
@Data
public class User{
    /**
     * Field names match the packet keys, and Lombok builds accessors from them, so renaming a
     * field also renames its getter and setter.
     */
    private String oAuth_Uuid;
    private String Mb_Name;
    private String Mb_Mail;
    private String Mb_Img;
    private String Mb_Desc;
    private String Mb_Buseo;
    private String Mb_Status;
    private String is_Support;
    private String Frame_AppImg;
    private Map<String, String> Sel_Buseo;
    private Gamification gamification;

    /**
     * Class Name : User.Gamification <br>
     * VO (Value Object) Class로 유저의 게이미피케이션 정보 저장을 위한 메소드들로 구성되어 있습니다.
     */
    @Data
    public class Gamification{
        private String isUse;
        private String View;
        /**
         * Counts and points are kept as strings, as in the packet, so they must be parsed before
         * any arithmetic.
         */
        private String Badge_Get_Cnt;
        private String Frame_Get_Cnt;
        private String My_Point;
        private List<FavoriteBadge> Favorite_Badge;

        /**
         * Class Name : User.Gamification.FavoriteBadge <br>
         * VO (Value Object) Class로 유저의 대표뱃지 정보 저장을 위한 메소드들로 구성되어 있습니다.
         */
        @Data
        public class FavoriteBadge{
            private String Badge_ID;
            private String Badge_Name;
            private String Badge_Cnt;
            private String Badge_Point;
            private String Badge_AppImg_On;
            private String Badge_AppImg_Off;
            private String is_Favorite;
        }

    }
}
