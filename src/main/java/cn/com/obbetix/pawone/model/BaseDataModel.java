/*
 * Declares an empty interface with no methods, so it can serve only as a marker type.
 */
package cn.com.obbetix.pawone.model;

public interface BaseDataModel {

}
