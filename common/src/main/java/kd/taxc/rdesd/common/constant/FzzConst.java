/*
 * Shared constants for the auxiliary-ledger steps: page step keys, cache keys, toolbar button
 * names, entity identifiers (many in plain and "_tp" pairs), and lists of expense field codes.
 * Callers only read the static members. The two static blocks run at class load in textual order.
 * The first fills the id/field-code maps. The second builds infoTypes from fileds, which must
 * already be set.
 */
package kd.taxc.rdesd.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FzzConst {
    public static final String STEP_1 = "step1";
    public static final String STEP_2 = "step2";
    public static final String STEP_3 = "step3";
    public static final String STEP_4 = "step4";
    public static final String STEP_5 = "step5";
    public static final String STEP = "step";
    public static final String VERSION = "version";
    public static final String ORG = "org";
    public static final String TAX_ORG = "taxorg";
    public static final String SBBID = "sbbid";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String ENTRYENTITY = "entryentity";
    public static final String project = "project";



    public static final String GJYSLX = "gjyslx";
    public static final String GJYSZ = "gjysz";
    public static final String MM_DD = "MM-dd";
    public static final String OPERATIONSTATUS = "OperationStatus";
    /**
     * Several of these key values differ from their constant names; for example, UPDATEMAP_STEP2
     * holds "updateMapCacheKey". Search for the value string, not the name, when tracing where a
     * key is read or written.
     */
    public static final String UPDATEMAP_STEP2 = "updateMapCacheKey";
    public static final String IS_UPDATE_STEP2 = "is_update_step2";
    public static final String IS_GEN_TP = "is_gen_tp";
    public static final String INIT_MAP_STEP2 = "initMapCacheKey";
    public static final String QTSX_STEP5 = "QTSX_DeclareUpdateMap";
    public static final String NOT_CAL_UPDATEMAP_STEP2 = "notCalUpdateMap";
    public static final String HAS_CAL_STEP_THREE = "hasCalStepThree";
    public static final String HAS_RECAL_STEP_ONE = "has_recal_step_one";
    public static final String HAS_CAL_STEP_FOUR = "hasCalStepFour";
    public static final String CACHE_UPDATA_CELLID = "updata_cellid";

    public static final String CACHE_UPDATA_CELLID_SAVE = "updata_cellid_save";

    public static final String costcenter = "costcenter";
    /**
     * Both maps are plain HashMaps filled once in the static block below. A put or remove by any
     * caller changes them for every user in the JVM.
     */
    public static Map<Long, String> idFiledMap = new HashMap<>();
    public static Map<String, Long> filedIDMap = new HashMap<>();

    static {

        // There are six id-to-code pairs here. filedIDMap below holds the same six pairs reversed,
        // so adding or changing a code means editing both maps to keep them exact inverses.
        idFiledMap.put(1479576621030630400L, "ryrg");
        idFiledMap.put(1479577217041228800L, "zjtr");
        idFiledMap.put(1479578003984888832L, "zjfy");
        idFiledMap.put(1479578219806995456L, "wxzctx");
        idFiledMap.put(1479578467816236032L, "xcpsjf");
        idFiledMap.put(1479586677168071680L, "qt");

        filedIDMap.put("ryrg", 1479576621030630400L);
        filedIDMap.put("zjtr", 1479577217041228800L);
        filedIDMap.put("zjfy", 1479578003984888832L);
        filedIDMap.put("wxzctx", 1479578219806995456L);
        filedIDMap.put("xcpsjf", 1479578467816236032L);
        filedIDMap.put("qt", 1479586677168071680L);

    }
    public static final String FOCUS_PAGE = "focuspage";


    /**
     * Arrays.asList returns a fixed-size list. set works on it, but add or remove throws
     * UnsupportedOperationException, and the same holds for every list built this way in this
     * class.
     */
    public final static List<String> ALL_TOP_BAR_BTNS = Arrays.asList("save", "edit", "recalc", "cancel_edit", "close");
    public final static List<String> ALL_BOTTOM_BAR_BTNS = Arrays.asList("forward", "next");


    public static final String RDESD_DRAFT_MAIN = "rdesd_draft_main";


    public static final String RDESD_FZZMX_WFT = "rdesd_fzzmx_wft";
    public static final String RDESD_FZZMX_WFT_TP = "rdesd_fzzmx_wft_tp";
    public static final String RDESD_FZZ_HZ_INFO = "rdesd_fzz_hz_info";
    public static final String RDESD_FZZ_HZ_INFO_TP = "rdesd_fzz_hz_info_tp";
    public static final String RDESD_FZZ_HZ_ENTITY = "rdesd_fzz_hz_entity";

    public static final String RDESD_FZZ_HZ_ENTITY_TP = "rdesd_fzz_hz_entity_tp";

    public static final String RDESD_FZZ_FTBL = "rdesd_fzz_ftbl";
    public static final String RDESD_FZZ_FTBL_TP = "rdesd_fzz_ftbl_tp";
    public static final String RDESD_FZZ_FTBL_LEFTTREE = "rdesd_fzz_ftbl_lefttree";


    public static final String RECALC = "recalc";
    public static final String CLOSE = "close";
    public static final String SAVE = "save";
    public static final String EDIT = "edit";
    /**
     * QTSX_FILEDS and ALL_ENTITY_FILEDS hold the same thirteen codes in the same order. They are
     * separate list objects, so editing one leaves the other unchanged.
     */
    public static final List<String> QTSX_FILEDS = Arrays.asList(
            "jjkc",
            "ryrg",//人员人工
            "zjtr",
            "zjfy",
            "wxzctx",
            "xcpsjf",//新产品设计
            "qwxxj",
            "qt",//其他支出
            "xeqt",
            "jnjg",// 境内机构
            "jwjg",
            "wtjwjg",
            "xehjw");

    public static final String CANCEL_EDIT = "cancel_edit";
    public static final String RDESD_FZZ_XM = "rdesd_fzz_xm";

    public static final String RDESD_FZZMX_YFT = "rdesd_fzzmx_yft";

    public static final String RDESD_FZZMX_YFT_TP = "rdesd_fzzmx_yft_tp";

    public static final String RDESD_FZZ_ZC_INFO = "rdesd_fzz_zc_info";

    public static final String RDESD_FZZ_ZC_INFO_TP = "rdesd_fzz_zc_info_tp";

    public static final String RDESD_FZZ_ZC_ENTITY = "rdesd_fzz_zc_entity";

    public static final String RDESD_FZZ_ZC_ENTITY_TP = "rdesd_fzz_zc_entity_tp";

    public static  final String PROJECTNUM="PROJECTNUM";
    public static  final String PROJECTIDS="PROJECTIDS";

    public final static List<String> ALL_ENTITY_FILEDS = Arrays.asList(
            "jjkc",
            "ryrg",//人员人工
            "zjtr",
            "zjfy",
            "wxzctx",
            "xcpsjf",//新产品设计
            "qwxxj",
            "qt",//其他支出
            "xeqt",
            "jnjg",// 境内机构
            "jwjg",
            "wtjwjg",
            "xehjw");
    /**
     * These ten codes are the base codes with an "xj" suffix. jjkc, xeqt and xehjw have no entry
     * here; infoTypes adds their suffixed forms.
     */
    public final static List<String> fileds = Arrays.asList(
            "ryrgxj",//人员人工
            "zjtrxj",
            "zjfyxj",
            "wxzctxxj",
            "xcpsjfxj",//新产品设计
            "qwxxjxj",
            "qtxj",//其他支出
            "jnjgxj",// 境内机构
            "jwjgxj",
            "wtjwjgxj"
    );

    public final static List<String> types = Arrays.asList(
            "zbh",
            "fyh",
            "jehj",//金额合计
            "qtsx");//其他事项

    /**
     * This is a mutable ArrayList filled in the static block below. It ends with thirteen entries:
     * the ten from fileds in order, then jjkcxj, xeqtxj and xehjwxj.
     */
    public final static List<String> infoTypes = new ArrayList<>();

    static {
        // This works only because fileds is declared above this block, and static initializers run
        // in textual order. If fileds came later, addAll would receive null and class loading
        // would fail with NullPointerException.
        infoTypes.addAll(FzzConst.fileds);
        infoTypes.add("jjkcxj");
        infoTypes.add("xeqtxj");
        infoTypes.add("xehjwxj");
    }

    /**
     * This holds the same value as TAX_ORG, so either constant matches the same key.
     */
    public static final String TAXORG="taxorg";

    public static final String ENTRYENTITY_RESULT ="entryentity_result";

    /**分摊计算结果*/
    public static final String RDESD_FZZ_FTJG = "rdesd_fzz_ftjg";
    /**分摊计算结果临时表*/
    public static final String RDESD_FZZ_FTJG_TP = "rdesd_fzz_ftjg_tp";

}
