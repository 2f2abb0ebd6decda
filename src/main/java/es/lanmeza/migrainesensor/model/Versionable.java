package es.lanmeza.migrainesensor.model;

/**
 * Indicates that the class implements a version architecture for its saved values so that it can be converted to the newest version
 */
interface Versionable {
    /**
     * @return the newest version of this object, or null if there is none
     */
    Object newVersion(Object oldVersion);
}
