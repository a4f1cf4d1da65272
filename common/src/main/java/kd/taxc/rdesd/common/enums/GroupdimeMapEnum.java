/*
 * Maps a group-dimension code to an item field code. getItemByGroupDime scans values() in
 * declaration order and returns null when nothing matches. A null argument also gives null rather
 * than an exception, because equals is called on the constant.
 */
package kd.taxc.rdesd.common.enums;

public enum GroupdimeMapEnum {

    /**
     * Only STAFFNUMBER maps to a different name: "staffnumber" becomes "personno".
     */
    TAXORG("taxorg","taxorg"),COSTCENTER("costcenter","costcenter"),STAFFNUMBER("staffnumber","personno");
    private String groupDime;
    private String item;
    GroupdimeMapEnum(String groupDime, String item){
        this.groupDime=groupDime;
        this.item=item;
    }
    public String getGroupDime() {
        return groupDime;
    }
    public String getItem() {
        return item;
    }

    public static String getItemByGroupDime(String groupDime){
        for(GroupdimeMapEnum groupdimeMapEnum:values()){
            if(groupdimeMapEnum.getGroupDime().equals(groupDime)){
                return groupdimeMapEnum.getItem();
            }
        }
        return null;
    }
}
