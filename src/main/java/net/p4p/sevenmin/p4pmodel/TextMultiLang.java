/*
 * Stores one piece of text in many languages as a persisted Realm object and picks the one to
 * show. Each language has its own String field, and the whole row is keyed by an id.
 * getLocalizedString reads the language currently selected in LanguageManager and returns the
 * matching field. getDefaultLocalizedString returns the English field, and callers such as
 * Workout.getAllRequiredUrls use it when the localized text comes back null or empty. Realm
 * persists the fields, so the getters and setters are how Realm-managed copies are read and
 * written.
 */
package net.p4p.sevenmin.p4pmodel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import net.p4p.sevenmin.languages.LanguageManager;

/**
 * Class primarily used for storing different language texts.
 */
public class TextMultiLang extends RealmObject {

    /**
     * Realm primary key, so two rows cannot share an id. Every other field holds the text for one
     * language and stays null until a setter assigns it, which getLocalizedString passes through
     * unchanged.
     */
    @PrimaryKey
    private String id;
    private String en;
    private String es;
    private String de;
    private String fr;
    private String it;
    private String ru;
    private String br; //Brazilian
    private String cn; //Chinese
    private String jp;
    private String ko; //Korean
    private String pl;
    private String tr;
    private String ar;

    /**
     * Further languages, handled the same way as the first group and covered by the switch in
     * getLocalizedString.
     */
    private String da;
    private String fi;
    private String gr;
    private String du; //Dutch
    private String hi;
    private String sv;
    private String nb; //Norwegian
    private String ro;

    //Getters & Setters

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getEs() {
        return es;
    }

    public void setEs(String es) {
        this.es = es;
    }

    public String getDe() {
        return de;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public String getFr() {
        return fr;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public String getIt() {
        return it;
    }

    public void setIt(String it) {
        this.it = it;
    }

    public String getRu() {
        return ru;
    }

    public void setRu(String ru) {
        this.ru = ru;
    }

    public String getBr() {
        return br;
    }

    public void setBr(String br) {
        this.br = br;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getJp() {
        return jp;
    }

    public void setJp(String jp) {
        this.jp = jp;
    }

    public String getKo() {
        return ko;
    }

    public void setKo(String ko) {
        this.ko = ko;
    }

    public String getPl() {
        return pl;
    }

    public void setPl(String pl) {
        this.pl = pl;
    }

    public String getTr() {
        return tr;
    }

    public void setTr(String tr) {
        this.tr = tr;
    }

    public String getAr() {
        return ar;
    }

    public void setAr(String ar) {
        this.ar = ar;
    }

    public String getDa() {
        return da;
    }

    public void setDa(String da) {
        this.da = da;
    }

    public String getFi() {
        return fi;
    }

    public void setFi(String fi) {
        this.fi = fi;
    }

    public String getGr() {
        return gr;
    }

    public void setGr(String gr) {
        this.gr = gr;
    }

    public String getDu() {
        return du;
    }

    public void setDu(String du) {
        this.du = du;
    }

    public String getHi() {
        return hi;
    }

    public void setHi(String hi) {
        this.hi = hi;
    }

    public String getSv() {
        return sv;
    }

    public void setSv(String sv) {
        this.sv = sv;
    }

    public String getNb() {
        return nb;
    }

    public void setNb(String nb) {
        this.nb = nb;
    }

    public String getRo() {
        return ro;
    }

    public void setRo(String ro) {
        this.ro = ro;
    }

    //*** Static language selection services ***

    public static String getDefaultLocalizedString(TextMultiLang item){
        // Ignores the selected language and returns the English field, so it is null when no
        // English text was stored.
        return item.getEn(); //Default fallback language is English
    }

    //Returns the string matching the current app language
    public static String getLocalizedString(TextMultiLang item){

        // Stays null when the selected language matches no case below, so callers must handle a
        // null result as well as a null field.
        String result = null;

        // The selected language's id is mapped to one field per case. A few fields do not share
        // their name with the language, e.g. Norwegian reads nb, Dutch reads du, Japanese reads jp
        // and Chinese reads cn.
        switch (LanguageManager.getInstance().getSelectedLanguage().getId()) {
            case English:
                result = item.getEn();
                break;
            case Italian:
                result = item.getIt();
                break;
            case Spanish:
                result = item.getEs();
                break;
            case French:
                result = item.getFr();
                break;
            case German:
                result = item.getDe();
                break;
            case Russian:
                result = item.getRu();
                break;
            case Brazilian:
                result = item.getBr();
                break;
            case Chinese:
                result = item.getCn();
                break;
            case Japanese:
                result = item.getJp();
                break;
            case Korean:
                result = item.getKo();
                break;
            case Polish:
                result = item.getPl();
                break;
            case Arabic:
                result = item.getAr();
                break;
            case Turkish:
                result = item.getTr();
                break;
            case Dutch:
                result = item.getDu();
                break;
            case Danish:
                result = item.getDa();
                break;
            case Finnish:
                result = item.getFi();
                break;
            case Greek:
                result = item.getGr();
                break;
            case Hindi:
                result = item.getHi();
                break;
            case Norwegian:
                result = item.getNb();
                break;
            case Romanian:
                result = item.getRo();
                break;
            case Swedish:
                result = item.getSv();
                break;
        }

        // No English fallback is applied here, so an empty translation is returned as-is and
        // falling back is left to the caller.
        return result;

    }

}
