package com.raldaro.wcf.components.diagram;

/** SKELETON */
public class Edge {
}
