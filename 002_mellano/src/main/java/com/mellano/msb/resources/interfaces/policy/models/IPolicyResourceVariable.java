package com.mellano.msb.resources.interfaces.policy.models;

import java.util.List;

/**
 * A variable of a policy resource: a path and its values.
 */
public interface IPolicyResourceVariable {

    String getPath();

    List<String> getValue();
}
