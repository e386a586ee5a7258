/*
 * Concrete container built on Tomcat's ContainerBase that adds no behaviour of its own and can be
 * created directly.
 */
package com.cydavik.ccnoc.common.catalina.core;

import org.apache.catalina.core.ContainerBase;

/**
 * Implementation of the ContainerBase class.  It does nothing aside from
 * define a serial version id in order to support serialization of this class.
 */
public class BasicContainer extends ContainerBase {

    private static final long serialVersionUID = 1L;

}
