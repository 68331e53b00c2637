package net.p4p.sevenmin.languages;

/**
 * NOT_SET is never in the supported list. It only marks that no preference is saved.
 */
public enum Language {
    /** NOT_SET is set when no language was set previously
     */
    NOT_SET,
    English,
    Italian,
    Spanish,
    French,
    German,
    Russian,
    Brazilian,
    Chinese,
    Japanese,
    Korean,
    Polish,
    Arabic,
    Turkish,
    Dutch,
    Danish,
    Finnish,
    Greek,
    Hindi,
    Norwegian,
    Romanian,
    Swedish

}
