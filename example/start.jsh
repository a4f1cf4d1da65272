// 示例：用平台的调用放入一个税务组织、两个研发项目和一个申报项目，打开研发项目列表与申报项目表单，
// 再打开辅助账列表，从它新建辅助账（向导）并保存，打印它们显示的内容
DynamicObject put(String entity, Object... values) {
    DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
    for (int i = 0; i < values.length; i += 2) {
        object.set((String) values[i], values[i + 1]);
    }
    SaveServiceHelper.save(new DynamicObject[]{object});
    return object;
}

DynamicObject org = put("bos_org", "number", "A01", "name", "研发公司");
put("bastax_taxorg", "id", org.getPkValue(), "org", org, "istaxpayer", "1", "status", "1", "taxpayer", "研发公司");
kd.bos.context.RequestContext.get().setOrgId(org.getLong("id"));
java.util.Date january = kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfYear(new java.util.Date());
DynamicObject p1 = put("rdesd_yfxmxx", "number", "YF01", "name", "新材料研发", "org", org, "status", "C", "enable", "1", "sfkjjkc", "1", "start", january,
        "baseproject", put("bastax_taxproject", "number", "XM01", "name", "新材料研发", "taxorg", org));
DynamicObject p2 = put("rdesd_yfxmxx", "number", "YF02", "name", "工艺改进", "org", org, "status", "C", "enable", "1",
        "baseproject", put("bastax_taxproject", "number", "XM02", "name", "工艺改进", "taxorg", org));

FormView declared = Forms.open("rdesd_sbxmxx");
declared.set("number", "SB01");
declared.set("name", "新材料申报项目");
declared.set("org", org);
declared.set("status", "A");
declared.clickItem("advcontoolbarap", "xzxm");
FormView picker = declared.lastShown();
System.out.println("可选的研发项目：" + picker.getListRows().stream().map(r -> r.getString("number")).toList());
ListSelectedRowCollection chosen = new ListSelectedRowCollection();
chosen.add(new ListSelectedRow(p1.getPkValue()));
picker.closeWith(chosen);
declared.operate("save");
System.out.println("申报项目 " + declared.getModel().getValue("number") + " 的研发项目："
        + declared.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("yfxmxx.number")).toList());

FormView list = Forms.openList("rdesd_yfxmxx");
list.getListRows().forEach(r -> System.out.println("研发项目 " + r.getString("number") + " " + r.getString("name")
        + " 可加计扣除=" + r.getString("sfkjjkc") + " 申报项目=" + r.getString("sbxmxx.number")));
list.selectRows(p2.getPkValue());
list.operate("sbsb");
System.out.println("申报识别：" + list.getNotifications());

FormView ledgers = Forms.openList("rdesd_draft_main");
ledgers.operate("new");
FormView wizard = ledgers.lastShown();
System.out.println("辅助账向导：" + wizard.getModel().getValue("version") + " 底稿 " + wizard.getModel().getValue("draftnumber")
        + " 第一步 " + wizard.getContainer("tabcontent").getModel().getEntryEntity("entryentity").stream()
        .map(r -> r.getString("baseprojectnumber") + "/" + r.getString("sbxmxxnumber")).toList());
wizard.operate("save");
ledgers.operate("refresh");
System.out.println("辅助账列表：" + ledgers.getListCells("billno") + " " + ledgers.getListCells("startdate") + " " + wizard.getNotifications());
/exit
