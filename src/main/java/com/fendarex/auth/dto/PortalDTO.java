/*
 * Immutable portal entry of name, seq, icon and link, set once by the constructor.
 */
package com.fendarex.auth.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PortalDTO {

    private String name;

    private Integer seq;

    private String icon;

    private String link;
}
