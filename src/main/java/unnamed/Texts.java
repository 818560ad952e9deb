/*
 * Holds the game's fixed display strings as public static arrays plus one credits string; nothing
 * here reads or changes them. The array references are final, but their elements can still be
 * reassigned by any code.
 */
package unnamed;

import Default.MainMIDlet;

public final class Texts {

    /**
     * Nineteen labels in one array; any code that picks a label by position depends on this order.
     */
    public static final String[] mainMenu = new String[]{
        "CHOI NHANH",
        "CHE DO NHIEM VU",
        "CHOI NHIEU NGUOI",
        "HANAMICHI",
        "GIUP DO",
        "AM THANH",
        "GIOI THIEU",
        "THOAT",
        "VH BY MINHTRAN",
        "TRO CHOI MOI",
        "TIEP TUC",
        "LUYEN TAP",
        "CHON NHAN VAT",
        "CHON NHIEM VU",
        "CAI DAT",
        "TAO GAME",
        "THAM GIA GAME",
        "CAP DO",
        "DIEM CAO"
    };

    /**
     * Six entries in fixed order.
     */
    public static final String[] pauseMenu = new String[]{
        "QUAY LAI GAME",
        "CHOI LAI",
        "AM THANH",
        "GIUP DO",
        "MENU CHINH",
        "THOAT"
    };

    /**
     * This array and the next two each hold exactly two entries, at index 0 and index 1.
     */
    public static final String[] okBack = new String[]{
        "OK",
        "QUAY LAI"
    };

    public static final String[] okNo = new String[]{
        "0K",
        "KO"
    };

    public static final String[] openClose = new String[]{
        "MO",
        "DONG"
    };

    /**
     * Three entries.
     */
    public static final String[] factions = new String[]{
        "CO",
        "MANG",
        "QUAN DICH"
    };

    /**
     * Six names, in fixed order.
     */
    public static final String[] characterNames = new String[]{
        "KISAME",
        "ITACHI",
        "SASUKE",
        "RUKAWA",
        "KAKASHI",
        "NARUTO"
    };
    /**
     * Built once when the class loads. If MainMIDlet.version has not been set yet, the text
     * contains "null".
     */
    public static final String creditsText =
            "CUOP CO(C)^1 GAME RAT HAY DO NHA.^"
            + "VIET HOA VA UPLOAD BY MINHTRAN (XY_DEV12)^^"
            + "NOI O:^WWW. PORTALONE.EXAMPLE^XY_DEV12@MAIL.EXAMPLE^^PHIEN BAN^" + MainMIDlet.version + "^^"
            + "{SAN XUAT}^MINHTRAN^^"
            + "{VIET HOA}^MINHTRAN^^"
            + "{DO HOA}^XY_DEV12^^"
            + "{TAI TRO}^PORTALONE^PHONEHUB.EXAMPLE^APPSDAY^^"
            + "{UPLOAD}^MINHTRAN^^"
            + "{TEST GAME}^MINHTRAN^XY_DEV12^^"
            + "{EDIT}^MINHTRAN^^"
            + "{AM THANH}^XY_DEV12^^"
            + "{QUAN LY}^PORTALONE.EXAMPLE^^"
            + "{PHAT HANH}^PHONEHUB.EXAMPLE^^"
            + "{PHAT TRIEN}^PORTALONE^PHONEHUB^APPSDAY^PLAYNET^^"
            + "(C) 2011 VIET HOA BOI - MINHTRAN.";
    /**
     * Six labels; the last one ends with a space and the others do not.
     */
    public static final String[] statLabels = new String[]{
        "SO CO DA CUOP:", "DA GIET DICH:", "SO VANG THU DC:",
        "THOI GIAN:", "DIEM NHIEM VU:", "TONG DIEM: "
    };

    /**
     * Four names.
     */
    public static final String[] mapNames = new String[]{
        "NHA MAY",
        "PHE TICH DO NAT",
        "NUI TUYET",
        "VU TRU"
    };

    /**
     * Eleven entries, with key names written inside braces within the text.
     */
    public static final String[] helpTexts = new String[]{
        "AN PHIM {0} DE TIM VI TRI CUA CO.",
        "AN PHIM {4} VA {6} DE DI CHUYEN",
        "AN PHIM {1, 2, 3} DE NHAY. GIU PHIM NHAY DE CO THE NHAY CAO HON.",
        "DI DEN VAT PHAM VA CHAM VAO NO.",
        "AN PHIM {5} DE BAN",
        "BAN VAO KIM CUONG DE DC THUONG VANG.",
        "AN PHIM {8 HAI LAN} DE NHAY TU TREN XUONG.",
        "AN PHIM {1, 2, 3 HAI LAN} DE NHAY CAO",
        "AN PHIM {8} DE NHAT VU KHI KHI DEN GAN NO.",
        "LAY LA CO DE GIU NO",
        "BAN KO THE BAN VA NHAY XUONG TU 1 NEN DAT KHI DANG GIU CO. "
    };
}
