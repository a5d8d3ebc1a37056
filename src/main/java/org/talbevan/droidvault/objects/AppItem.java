/*
 * Holds one package name as a mutable value, through a public field or the getter and setter; the
 * no-argument constructor starts it as empty text rather than null.
 */
package org.talbevan.droidvault.objects;

public class AppItem {
    public String packageName;

    public AppItem(){
        packageName= "";
    }
    public AppItem(String packagname){
        this.packageName=packagname;
    }

    public String getpackageName() {
        return packageName;
    }

    public void setpackageName(String packageName) {
        this.packageName = packageName;
    }
}
