package com.miberen.mapapp

import app.geo.DistanceCalculator
import sensors.GeoPoint

/**
 * Implements the Route Ordering Algorithm.
 */
class RouteOrderer {

    private val unvisitedList = ArrayList<GeoPoint>()
    private val head = ArrayList<GeoPoint>() // add nearest neighbor here
    private val tail = ArrayList<GeoPoint>() // insert nearest neighbor here

    private val distanceCalculator = DistanceCalculator()

    private fun findNearest(point: GeoPoint): GeoPoint? {
        var minDistance = Double.MAX_VALUE
        var nearest: GeoPoint? = null

        for (candidate in unvisitedList) {
            // Ties keep the earlier point, because the comparison is strict.
            val tmpDist = distanceCalculator.distanceBetween(candidate, point)
            if (tmpDist < minDistance) {
                minDistance = tmpDist
                nearest = candidate
            }
        }

        return nearest
    }

    fun orderRoute(list: ArrayList<GeoPoint>?): ArrayList<GeoPoint> {
        // Lists with two or fewer points come back unchanged, as the same object.
        if (list != null && list.size <= 2) return list

        val listSize = list!!.size

        // The first and last points stay fixed as route start and end. Only the points in between
        // are reordered.
        head.clear()
        tail.clear()
        unvisitedList.clear()
        head.add(list[0])
        tail.add(list[listSize - 1])

        // create a list of the unvisited list
        // we aren't going to consider the first and last elements
        // they will go in the beginning of the algorithm in the head and tail
        for (i in 1 until listSize - 1) {
            unvisitedList.add(list[i])
        }

        // Greedy nearest-neighbour search from both ends. The head grows forward from its last
        // point and the tail grows backward from its first point.
        while (unvisitedList.size > 0) {

            /* grab the last item from the head and
             * find it's nearest neighbor
             */
            val p1 = head[head.size - 1]
            val nearP1 = findNearest(p1)
            // The list is non-empty here, so findNearest finds a point.
            head.add(nearP1!!)
            unvisitedList.remove(nearP1)

            // With an odd number of remaining points, the loop ends after a head step.
            if (unvisitedList.size <= 0) break

            /* grab the first item out of the tail and
             * find it's nearest neighbor
             */
            val p2 = tail[0]
            val nearP2 = findNearest(p2)
            tail.add(0, nearP2!!)
            unvisitedList.remove(nearP2)
        }

        // The head, then the tail, yields start through end. For A,B,C,D,E, the head becomes A
        // plus A's nearest and the tail becomes E's nearest plus E.
        head.addAll(tail)

        return ArrayList(head)
    }
}
