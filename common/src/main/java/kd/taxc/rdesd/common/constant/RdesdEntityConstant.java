/*
 * Entity identifiers for the R&D deduction module, as static strings. Several of them, such as the
 * "_tp" and ftjg names, repeat values also declared in FzzConst; changing one copy leaves the
 * other unchanged.
 */
package kd.taxc.rdesd.common.constant;

/**
 * 研发加计扣除模块 实体标识
 */
public class RdesdEntityConstant
{
    /**
     * 研发费用分摊规则
     */
    public static final String RDESD_RULE_FYFTGZ = "rdesd_rule_fyftgz";

    /**
     * 取数规则
     */
    public static final String TCTB_DATASOURCE_PEEK_RULE = "tctb_datasource_peek_rule";


    public static final String RDESD_FZZ_FTBL_TP="rdesd_fzz_ftbl_tp";

    public static final String RDESD_FZZMX_WFT_TP = "rdesd_fzzmx_wft_tp";

    /**共享规则设置*/
    public static final String RDESD_RULE_SHARING = "rdesd_rule_sharing";

    /**分摊计算结果临时表*/
    public static final String RDESD_FZZ_FTJG_TP="rdesd_fzz_ftjg_tp";

    /**分摊计算结果*/
    public static final String RDESD_FZZ_FTJG = "rdesd_fzz_ftjg";
}
