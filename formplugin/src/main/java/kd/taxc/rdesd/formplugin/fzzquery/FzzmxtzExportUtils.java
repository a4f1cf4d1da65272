/*
 * Exports research-and-development expense auxiliary-ledger detail records to an .xlsx workbook
 * and uploads it to the attachment file service. downloadExcelFile builds the file name from the
 * query result map and groups the detail records by project number. It then passes the groups to
 * buildExcel and hands the finished workbook to upload, returning whatever the upload yields.
 * buildExcel writes one sheet per project. For each record in a project it stacks a block of
 * title, project info, three header rows, voucher rows loaded per record, a total row and a
 * signature row. The cell helpers apply a bordered, centred style built by getStyle.
 */
package kd.taxc.rdesd.formplugin.fzzquery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FzzmxtzExportUtils {

    /**
     * Receives the exception when writing or uploading the workbook fails in upload.
     */
    private static Log logger = LogFactory.getLog(FzzmxtzExportUtils.class);

    private final static String RDESD_FZZ_ZC_INFO = "rdesd_fzz_zc_info";
    private final static String RDESD_FZZ_ZC_ENTITY = "rdesd_fzz_zc_entity";
    /**
     * Version code compared in getFileName: this value selects the third-quarter prepayment label,
     * and any other value selects the annual settlement label.
     */
    private static final String DSYJ = "dsyj";

    /**
     * Returns the result of upload, which is an empty string when writing or uploading failed; the
     * file name is built before any sheet is written.
     */
    public static String downloadExcelFile (Map<String, Object> resultMap, DynamicObject[] detailinfos) {
        String mxname = ResManager.loadKDString("明细表", "FzzmxtzExportUtils_0", "taxc-rdesd-formplugin", new Object[0]);
        String fileName = getFileName(resultMap, mxname);

        // Each distinct xmbh value becomes one map entry and therefore one sheet;
        // Collectors.groupingBy throws NullPointerException if any record yields a null xmbh.
        Map<String, List<DynamicObject>> eprojectDetailMap = Stream.of(detailinfos).collect(Collectors.groupingBy(t -> t.getString("xmbh")));

        XSSFWorkbook workbook = buildExcel(eprojectDetailMap);
        return upload(fileName, workbook);
    }

    /**
     * 构建excel
     */
    public static XSSFWorkbook buildExcel(Map<String, List<DynamicObject>> eprojectDetailMap) {
        // Builds the whole workbook in memory; the sheet layout has 14 columns (0–13), and every
        // record in a group produces its own block further down the same sheet.
        XSSFWorkbook workbook = new XSSFWorkbook();
        for (Map.Entry<String, List<DynamicObject>> entry : eprojectDetailMap.entrySet()){
            List<DynamicObject> list = entry.getValue();
            if (CollectionUtils.isEmpty(list)) {
                return workbook;
            }
            // The sheet name comes from the first record's xmmc; createSafeSheetName replaces
            // characters Excel forbids and trims the name to 31 characters.
            String sheetName = WorkbookUtil.createSafeSheetName(list.get(0).getString("xmmc"));
            // 项目名称重复时页名前加项目编号
            XSSFSheet sheet = workbook.createSheet(workbook.getSheet(sheetName) == null ? sheetName : WorkbookUtil.createSafeSheetName(entry.getKey() + sheetName));
            // Row index where the current record's block starts; it grows after each record so
            // blocks stack downward without overlapping.
            int offset = 0;
            for (int i = 0; i < list.size(); i++) {
                DynamicObject dynamicObject = list.get(i);
                //设置列宽
                sheet.setColumnWidth(0, 2800);
                sheet.setColumnWidth(1, 2800);
                sheet.setColumnWidth(2, 2800);
                sheet.setColumnWidth(3, 3900);
                sheet.setColumnWidth(4, 3900);
                sheet.setColumnWidth(5, 3900);
                sheet.setColumnWidth(6, 6000);
                sheet.setColumnWidth(7, 3900);
                sheet.setColumnWidth(8, 3900);
                sheet.setColumnWidth(9, 3900);
                sheet.setColumnWidth(10, 3900);
                sheet.setColumnWidth(11, 3900);
                sheet.setColumnWidth(12, 4500);
                sheet.setColumnWidth(13, 4500);
                // Heights are in twips (1/20 point), so 390 gives 19.5-point rows.
                sheet.setDefaultRowHeight((short)(1*390));// 设置默认行高
                // getStyle creates a new font and style on each call, so every record adds one of
                // each to the workbook.
                XSSFCellStyle cellStyle = getStyle(workbook);
                // The title row is merged across all 14 columns of the block.
                CellRangeAddress address = new CellRangeAddress(0+offset, 0+offset, 0, 13);
                sheet.addMergedRegion(address);
                XSSFRow row = sheet.createRow(0+offset);
                row.setHeight((short)(1*390));// 第一行的默认行高
                String yfzcText = ResManager.loadKDString("研发支出辅助账", "FzzmxtzExportUtils_1", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(yfzcText, row, cellStyle, 0, address, sheet);

                // Project info row: label in merged columns 0–2, number in merged 3–4, then name
                // label/name at 5/6, status label/status at 7/8, expense type label/type at 9/10,
                // and the unit text at 12.
                XSSFRow row1 = sheet.createRow(1+offset);
                CellRangeAddress cra1 = new CellRangeAddress(1+offset, 1+offset, 0, 2);
                sheet.addMergedRegion(cra1);
                String projectNumberText = ResManager.loadKDString("项目编号：", "FzzmxtzExportUtils_2", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(projectNumberText, row1, cellStyle, 0, cra1, sheet);
                CellRangeAddress cra2 = new CellRangeAddress(1+offset, 1+offset, 3, 4);
                sheet.addMergedRegion(cra2);
                createMergeRegionCell(dynamicObject.getString("xmbh"), row1, cellStyle, 3, cra2, sheet);
                String projectNameText = ResManager.loadKDString("项目名称：", "FzzmxtzExportUtils_3", "taxc-rdesd-formplugin", new Object[0]);
                createCell(projectNameText, row1, cellStyle, 5);
                createCell(dynamicObject.getString("xmmc"), row1, cellStyle, 6);
                String statusText = ResManager.loadKDString("完成情况：", "FzzmxtzExportUtils_4", "taxc-rdesd-formplugin", new Object[0]);
                String finishText = ResManager.loadKDString("已完成", "FzzmxtzExportUtils_5", "taxc-rdesd-formplugin", new Object[0]);
                String unfinishText = ResManager.loadKDString("未完成", "FzzmxtzExportUtils_6", "taxc-rdesd-formplugin", new Object[0]);
                createCell(statusText, row1, cellStyle, 7);
                String[] statusList = { finishText, unfinishText};
                // Adds a dropdown on column 8 of this row only, restricting entries to the two
                // localized status texts.
                CellRangeAddressList regions = new CellRangeAddressList(1+offset, 1+offset, 8, 8);
                XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
                XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createExplicitListConstraint(statusList);
                XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, regions);
                sheet.addValidationData(validation);
                String eprojectStatus = dynamicObject.getString("eprojectstatus");
                // Status "0" is written as unfinished and "1" as finished; any other value leaves
                // cell 8 uncreated, though the dropdown is still attached.
                if (Objects.equals("0", eprojectStatus)) {
                    createCell(unfinishText, row1, cellStyle, 8);
                } else if (Objects.equals("1", eprojectStatus)) {
                    createCell(finishText, row1, cellStyle, 8);
                }
                String costTypeText = ResManager.loadKDString("支出类型：", "FzzmxtzExportUtils_7", "taxc-rdesd-formplugin", new Object[0]);
                String costText = ResManager.loadKDString("费用化", "FzzmxtzExportUtils_8", "taxc-rdesd-formplugin", new Object[0]);
                String capitalText = ResManager.loadKDString("资本化", "FzzmxtzExportUtils_9", "taxc-rdesd-formplugin", new Object[0]);
                String[] paytypeList = { costText, capitalText };
                CellRangeAddressList paytypeRegions = new CellRangeAddressList(1+offset, 1+offset, 10, 10);
                XSSFDataValidationConstraint paytypeConstraint = (XSSFDataValidationConstraint) dvHelper.createExplicitListConstraint(paytypeList);
                XSSFDataValidation paytypeValidation = (XSSFDataValidation) dvHelper.createValidation(paytypeConstraint, paytypeRegions);
                sheet.addValidationData(paytypeValidation);
                createCell(costTypeText, row1, cellStyle, 9);
                String paytype = dynamicObject.getString("paytype");
                // Only the codes "cost" and "capital" are mapped to a label; anything else leaves
                // cell 10 empty.
                if (Objects.equals("cost", paytype)) {
                    createCell(costText, row1, cellStyle, 10);
                } else if (Objects.equals("capital", paytype)) {
                    createCell(capitalText, row1, cellStyle, 10);
                }
                String unitText = ResManager.loadKDString("金额单位：元", "FzzmxtzExportUtils_10", "taxc-rdesd-formplugin", new Object[0]);
                createCell(unitText, row1, cellStyle, 12);
                // An empty but styled cell 13 gives the last column of the info row its border.
                createCell("", row1, cellStyle, 13);

                XSSFRow row2 = sheet.createRow(2+offset);
                // Voucher info heading covers header rows 2–3 over columns 0–3; its four
                // subheadings go on row 4 below.
                CellRangeAddress cra3 = new CellRangeAddress(2+offset, 3+offset, 0, 3);
                sheet.addMergedRegion(cra3);
                String voucherText = ResManager.loadKDString("凭证信息", "FzzmxtzExportUtils_11", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(voucherText, row2, cellStyle, 0, cra3, sheet);
                // 第一行
                String feeDetailText = ResManager.loadKDString("费用明细（税法规定）", "FzzmxtzExportUtils_12", "taxc-rdesd-formplugin", new Object[0]);
                // The tax-law fee detail heading spans columns 6–13 on the first header row only;
                // the category headings sit under it.
                CellRangeAddress cra4 = new CellRangeAddress(2+offset, 2+offset, 6, 13);
                sheet.addMergedRegion(cra4);
                createMergeRegionCell(feeDetailText, row2, cellStyle, 6, cra4, sheet);

                // Rows 3 and 4 are created before the merges below that span them: XSSF createRow
                // on an existing index replaces that row and drops its cells, including the
                // bordered cells RegionUtil adds.
                XSSFRow row3 = sheet.createRow(3+offset);
                XSSFRow row4 = sheet.createRow(4+offset);
                // 从上到下，从左到右开始合并
                CellRangeAddress cra5 = new CellRangeAddress(2+offset, 4+offset, 4, 4);
                // Columns 4 and 5 span all three header rows; their text goes into row 2, the
                // top-left cell of each merge.
                sheet.addMergedRegion(cra5);
                String kjpzText = ResManager.loadKDString("会计凭证记载金额", "FzzmxtzExportUtils_13", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(kjpzText, row2, cellStyle, 4, cra5, sheet);
                CellRangeAddress cra6 = new CellRangeAddress(2+offset, 4+offset, 5, 5);
                sheet.addMergedRegion(cra6);
                String sfgdText = ResManager.loadKDString("税法规定的归集金额", "FzzmxtzExportUtils_14", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(sfgdText, row2, cellStyle, 5, cra6, sheet);

                // Columns 6–11 each span header rows 3–4 under the fee detail heading.
                CellRangeAddress cra7 = new CellRangeAddress(3+offset, 4+offset, 6, 6);
                sheet.addMergedRegion(cra7);
                String ryrgText = ResManager.loadKDString("人员人工费用", "FzzmxtzExportUtils_15", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(ryrgText, row3, cellStyle, 6, cra7, sheet);
                CellRangeAddress cra8 = new CellRangeAddress(3+offset, 4+offset, 7, 7);
                sheet.addMergedRegion(cra8);
                String zjtrText = ResManager.loadKDString("直接投入费用", "FzzmxtzExportUtils_16", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(zjtrText, row3, cellStyle, 7, cra8, sheet);
                CellRangeAddress cra9 = new CellRangeAddress(3+offset, 4+offset, 8, 8);
                sheet.addMergedRegion(cra9);
                String zjfyText = ResManager.loadKDString("折旧费用", "FzzmxtzExportUtils_17", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(zjfyText, row3, cellStyle, 8, cra9, sheet);
                CellRangeAddress cra10 = new CellRangeAddress(3+offset, 4+offset, 9, 9);
                sheet.addMergedRegion(cra10);
                String wxzctxText = ResManager.loadKDString("无形资产摊销", "FzzmxtzExportUtils_18", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(wxzctxText, row3, cellStyle, 9, cra10, sheet);
                CellRangeAddress cra11 = new CellRangeAddress(3+offset, 4+offset, 10, 10);
                sheet.addMergedRegion(cra11);
                String xcpsjText = ResManager.loadKDString("新产品设计费等", "FzzmxtzExportUtils_19", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(xcpsjText, row3, cellStyle, 10, cra11, sheet);
                CellRangeAddress cra12 = new CellRangeAddress(3+offset, 4+offset, 11, 11);
                sheet.addMergedRegion(cra12);
                String qtText = ResManager.loadKDString("其他相关费用", "FzzmxtzExportUtils_20", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(qtText, row3, cellStyle, 11, cra12, sheet);

                // Entrusted R&D heading covers columns 12–13 on row 3 only, leaving row 4 for its
                // domestic and overseas subheadings.
                CellRangeAddress cra13 = new CellRangeAddress(3+offset, 3+offset, 12, 13);
                sheet.addMergedRegion(cra13);
                String wtyfText = ResManager.loadKDString("委托研发费用", "FzzmxtzExportUtils_21", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(wtyfText, row3, cellStyle, 12, cra13, sheet);

                // 第二行
                String dateText = ResManager.loadKDString("日期", "FzzmxtzExportUtils_22", "taxc-rdesd-formplugin", new Object[0]);
                String typeText = ResManager.loadKDString("种类", "FzzmxtzExportUtils_23", "taxc-rdesd-formplugin", new Object[0]);
                String numberText = ResManager.loadKDString("号数", "FzzmxtzExportUtils_24", "taxc-rdesd-formplugin", new Object[0]);
                String remarkText = ResManager.loadKDString("摘要", "FzzmxtzExportUtils_25", "taxc-rdesd-formplugin", new Object[0]);
                String wtjnText = ResManager.loadKDString("委托境内机构或个人进行研发活动所发生的费用", "FzzmxtzExportUtils_26", "taxc-rdesd-formplugin", new Object[0]);
                String wtjwText = ResManager.loadKDString("委托境外机构进行研发活动所发生的费用", "FzzmxtzExportUtils_27", "taxc-rdesd-formplugin", new Object[0]);
                // Row 4 holds the voucher subheadings in columns 0–3 and the two entrusted-expense
                // subheadings in 12–13; columns 4–11 are covered by the merges above.
                createCell(dateText, row4, cellStyle, 0);
                createCell(typeText, row4, cellStyle, 1);
                createCell(numberText, row4, cellStyle, 2);
                createCell(remarkText, row4, cellStyle, 3);
                createCell(wtjnText, row4, cellStyle, 12);
                createCell(wtjwText, row4, cellStyle, 13);
                // 查询辅助账实体
                String sbbid = dynamicObject.getString("sbbid");
                // Loads only the listed fields of every ledger entity whose sbbid equals this
                // record's value; an empty result still gets a total row directly after the
                // headers.
                DynamicObject[] entityList = BusinessDataServiceHelper.load(RDESD_FZZ_ZC_ENTITY, "ewblxh, ewblname, sbbid, voucherdate, vouchertype, vouchercode, voucherremark, kjpzjz, sfgd, ryrg, zjtr, zjfy, wxzctx, xcpsjf, qt, jnjg, wtjwjg", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
                // Entity j goes into row 5+offset+j, with voucher date, type, number and remark in
                // columns 0–3 and amounts in 4–13 in the same order as the headings.
                for (int j = 0; j < entityList.length; j++) {
                    XSSFRow row5 = sheet.createRow(5+offset+j);
                    DynamicObject entity = entityList[j];
                    // The row is created before this check, so a null entity leaves one empty row
                    // and stops the remaining ones; the total row is still placed after
                    // entityList.length rows.
                    if (Objects.isNull(entity)) {
                        break;
                    }
                    createCell(entity.getString("voucherdate"), row5, cellStyle, 0);
                    createCell(entity.getString("vouchertype"), row5, cellStyle, 1);
                    createCell(entity.getString("vouchercode"), row5, cellStyle, 2);
                    createCell(entity.getString("voucherremark"), row5, cellStyle, 3);
                    // Amounts are written as numeric doubles, with null shown as 0.
                    createLongCell(entity.getBigDecimal("kjpzjz"), row5, cellStyle, 4);
                    createLongCell(entity.getBigDecimal("sfgd"), row5, cellStyle, 5);
                    createLongCell(entity.getBigDecimal("ryrg"), row5, cellStyle, 6);
                    createLongCell(entity.getBigDecimal("zjtr"), row5, cellStyle, 7);
                    createLongCell(entity.getBigDecimal("zjfy"), row5, cellStyle, 8);
                    createLongCell(entity.getBigDecimal("wxzctx"), row5, cellStyle, 9);
                    createLongCell(entity.getBigDecimal("xcpsjf"), row5, cellStyle, 10);
                    createLongCell(entity.getBigDecimal("qt"), row5, cellStyle, 11);
                    createLongCell(entity.getBigDecimal("jnjg"), row5, cellStyle, 12);
                    createLongCell(entity.getBigDecimal("wtjwjg"), row5, cellStyle, 13);
                }
                // 合计行
                XSSFRow row6 = sheet.createRow(5+offset+entityList.length);
                // Total row sits right after the entity rows, e.g. with 3 entities and offset 0
                // the data fill rows 5–7 and the total is row 8; its amounts come from the
                // record's own subtotal fields, not from summing the rows above.
                CellRangeAddress cra15 = new CellRangeAddress(5+offset+entityList.length, 5+offset+entityList.length, 0, 3);
                sheet.addMergedRegion(cra15);
                String hjjeText = ResManager.loadKDString("合计金额", "FzzmxtzExportUtils_28", "taxc-rdesd-formplugin", new Object[0]);
                createMergeRegionCell(hjjeText, row6, cellStyle, 0, cra15, sheet);
                createLongCell(dynamicObject.getBigDecimal("kjpzjzxj"), row6, cellStyle, 4);
                createLongCell(dynamicObject.getBigDecimal("sfgdxj"), row6, cellStyle, 5);
                createLongCell(dynamicObject.getBigDecimal("ryrgxj"), row6, cellStyle, 6);
                createLongCell(dynamicObject.getBigDecimal("zjtrxj"), row6, cellStyle, 7);
                createLongCell(dynamicObject.getBigDecimal("zjfyxj"), row6, cellStyle, 8);
                createLongCell(dynamicObject.getBigDecimal("wxzctxxj"), row6, cellStyle, 9);
                createLongCell(dynamicObject.getBigDecimal("xcpsjfxj"), row6, cellStyle, 10);
                createLongCell(dynamicObject.getBigDecimal("qtxj"), row6, cellStyle, 11);
                createLongCell(dynamicObject.getBigDecimal("jnjgxj"), row6,cellStyle, 12);
                createLongCell(dynamicObject.getBigDecimal("wtjwjgxj"), row6, cellStyle, 13);

                // Signature row: the accountant label is merged over columns 0–1 without style or
                // border, and the operator label goes unstyled into column 10.
                XSSFRow row7 = sheet.createRow(6+offset+entityList.length);
                sheet.addMergedRegion(new CellRangeAddress(6+offset+entityList.length, 6+offset+entityList.length, 0, 1));
                String kjzgText = ResManager.loadKDString("会计主管：", "FzzmxtzExportUtils_29", "taxc-rdesd-formplugin", new Object[0]);
                createCell(kjzgText, row7, null,  0);
                XSSFCell operatorCell = row7.createCell(10);
                String operatorText = ResManager.loadKDString("录入人：", "FzzmxtzExportUtils_30", "taxc-rdesd-formplugin", new Object[0]);
                operatorCell.setCellValue(operatorText);
                // Three blank rows end the block, so the last created row is 9+offset+n for n
                // entities.
                sheet.createRow(7+offset+entityList.length);
                sheet.createRow(8+offset+entityList.length);
                sheet.createRow(9+offset+entityList.length);
                // Advance by at least 12 rows: with 0 entities rows 0–9 are used and the next
                // block starts at 12; with 4 entities rows up to 13 are used and the next starts
                // at 14.
                offset += Math.max(12, 10 + entityList.length);
            }
        }
        return workbook;
    }

    /**
     * Builds a fresh font and cell style on the workbook: 11-point localized font, thin borders on
     * all four sides, wrapped text, centred both horizontally and vertically.
     */
    public static XSSFCellStyle getStyle(XSSFWorkbook workbook) {
        // 字体
        XSSFFont font = workbook.createFont();
        font.setFontHeightInPoints((short) 11);
        font.setFontName(ResManager.loadKDString("等线", "FzzmxtzExportUtils_31", "taxc-rdesd-formplugin", new Object[0]));

        // 样式
        XSSFCellStyle style = workbook.createCellStyle();
        style.setBorderBottom(BorderStyle.THIN); //下边框
        style.setBorderLeft(BorderStyle.THIN); //左边框
        style.setBorderRight(BorderStyle.THIN); //右边框
        style.setBorderTop(BorderStyle.THIN); //上边框
        style.setFont(font);
        style.setWrapText(true);
        style.setAlignment(HorizontalAlignment.CENTER); // 水平居中
        style.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
        return style;
    }


    /**
     * 上传至附件
     */
    public static String upload(String name, XSSFWorkbook workbook) {
        // The stored file gets an .xlsx suffix and is placed under the /fzzmxtz/ path on the
        // attachment service.
        String fileName = name + ".xlsx";
        String pathName = "/fzzmxtz/" + fileName;
        InputStream inputStream;
        try {
            OutputStream outputStream = new ByteArrayOutputStream();
            // The whole workbook is serialized into memory first, then its bytes are wrapped in an
            // input stream for FileItem.
            workbook.write(outputStream);
            inputStream = parse(outputStream);
            FileService fs = FileServiceFactory.getAttachmentFileService();
            // Returns the value FileService.upload gives for the stored file.
            return fs.upload(new FileItem(fileName, pathName, inputStream));
        } catch (Exception e) {
            // Any failure while writing or uploading is only logged; the method then returns an
            // empty string, which callers must treat as failure.
            logger.error("upload cause exception", e);
        }
        return "";
    }

    /**
     * The cast means only a ByteArrayOutputStream is accepted, and any other stream type throws
     * ClassCastException; toByteArray returns a copy of the written bytes.
     */
    public static ByteArrayInputStream parse(OutputStream out) throws Exception {
        ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * 创建单元格
     */
    public static XSSFCell createCell(String value, XSSFRow row, XSSFCellStyle cellStyle, int index) {
        // With a null style the cell keeps the workbook default, as used for the signature labels.
        XSSFCell cell = row.createCell(index);
        cell.setCellValue(value);
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
        return cell;
    }

    /**
     * Stores the amount as a double despite the method name: null becomes 0.0, and digits beyond
     * double precision are rounded.
     */
    public static XSSFCell createLongCell(BigDecimal value, XSSFRow row, XSSFCellStyle cellStyle, int index) {
        XSSFCell cell = row.createCell(index);
        cell.setCellValue(value == null ? 0D : value.doubleValue());
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
        return cell;
    }

    /**
     * 设置合并的单元格样式
     */
    public static XSSFCell createMergeRegionCell(String value, XSSFRow row, XSSFCellStyle cellStyle, int index, CellRangeAddress cra, Sheet sheet) {
        // The value goes into the given cell, which must be the top-left cell of cra to be visible
        // in the merged area.
        XSSFCell cell = row.createCell(index);
        cell.setCellValue(value);
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
        //设置边框样式函数是针对合并的单元格的
        RegionUtil.setBorderTop(BorderStyle.THIN, cra, sheet);
        RegionUtil.setBorderBottom(BorderStyle.THIN, cra, sheet);
        RegionUtil.setBorderLeft(BorderStyle.THIN, cra, sheet);
        RegionUtil.setBorderRight(BorderStyle.THIN, cra, sheet);
        return cell;
    }

    /**
     * 组装文件名
     */
    public static String getFileName(Map<String, Object> resultMap, String typeName) {
        // Expects the keys orgname and version as String and startdate as Date; a value of another
        // type makes the cast throw ClassCastException.
        String orgname = (String)resultMap.get("orgname");
        String version = (String)resultMap.get("version");
        Date startdate = (Date)resultMap.get("startdate");

        // The year is the text before the first hyphen of the yyyy-MM-dd formatted start date,
        // i.e. its four-digit year.
        String year = DateUtils.format(startdate, "yyyy-MM-dd").split("-")[0];
        String versionName = "";
        if (Objects.equals(DSYJ, version)) {
            versionName = ResManager.loadKDString("第三季度预缴", "FzzmxtzExportUtils_32", "taxc-rdesd-formplugin", new Object[0]);
        } else {
            versionName = ResManager.loadKDString("年度汇算清缴", "FzzmxtzExportUtils_33", "taxc-rdesd-formplugin", new Object[0]);
        }
        // Joins the parts with underscores, e.g. orgname "OrgA", version "dsyj" and the detail
        // label give "OrgA_<year>_第三季度预缴_明细表"; a null orgname appears as "null".
        return orgname + "_" + year + "_" + versionName + "_" + typeName;
    }

}
