package de.talvatia.scpi;

/**
 * Classes or enums inheriting this interface will be accepted as parameter to
 * {@link ScpiParam#ScpiParam(IScpiChoiceType)}. Its main purpose is to
 * restrict the possibility for passing {@link IScpiChoiceType} to the above
 * constructor.
 */
public interface IScpiChoiceType {

}
