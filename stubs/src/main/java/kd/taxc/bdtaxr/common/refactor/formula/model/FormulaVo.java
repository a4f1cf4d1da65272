package kd.taxc.bdtaxr.common.refactor.formula.model;

/**
 * 税务基础替身：模板公式（键、公式、类型、单元格类型、名称）。
 */
public class FormulaVo {

    private String formulaKey;
    private String formula;
    private String formulaType;
    private String cellType;
    private String formulaName;

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }
}
