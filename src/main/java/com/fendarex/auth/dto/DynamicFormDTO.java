/*
 * An empty class: it declares no fields or methods, so instances carry no data.
 */
package com.fendarex.auth.dto;

public class DynamicFormDTO {
}
