/*
 * Tests the console V1 tag-merge migration in two ways. The first test checks its pure
 * `computeMigration` step on hand-built input. The second runs the migration through Flyway on a
 * fresh database seeded with duplicate tags, then reads back which tag each resource ends up
 * under.
 */
package db.migration.console

import cats.implicits.*
import db.migration.console.V1__OrganisationLevelTagsParts1.*
import doobie.implicits.*
import io.alrelin.{Main, TestDatabase}
import io.alrelin.config.ConsoleDBConfig
import io.alrelin.database.datasource.SharedDataSource
import io.alrelin.database.migration.ConsoleFlyway
import org.flywaydb.core.api.MigrationVersion
import org.junit.runner.RunWith
import zio.*
import zio.interop.catz.*
import zio.test.*

import java.util.UUID

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class V1__OrganisationLevelTagsParts1Spec extends ZIOSpecDefault {

  def spec = suite("V1__OrganisationLevelTagsParts1")(
    test("computeMigration: [B] updates B to A, [A, B] deletes B, [B, C] updates B to A and deletes C, [A] does nothing") {
      val a       = TagId.wrap(UUID.randomUUID())
      val b       = TagId.wrap(UUID.randomUUID())
      val c       = TagId.wrap(UUID.randomUUID())
      val cluster = ClusterId.wrap(UUID.randomUUID())
      val onlyB   = ResourceName.wrap("only-b")
      val aAndB   = ResourceName.wrap("a-and-b")
      val bAndC   = ResourceName.wrap("b-and-c")
      val onlyA   = ResourceName.wrap("only-a")
      // The input has one ToInspect: the tag to keep, `a`, and a map from each (cluster, resource)
      // to the tags on it. For `onlyB`, `b` is retagged to `a`. For `aAndB`, `a` is already there,
      // so `b` is removed. For `bAndC`, `b` is retagged and `c` removed. For `onlyA`, nothing
      // happens.
      val (toMigrate, toRemove) = computeMigration(
        List(ToInspect(a, Map((cluster, onlyB) -> List(b), (cluster, aAndB) -> List(a, b), (cluster, bAndC) -> List(b, c), (cluster, onlyA) -> List(a))))
      )
      // Each tagged resource is (cluster, resource, tag it has now). The check compares sets
      // because the order within `taggedResources` is not fixed.
      assertTrue(
        toMigrate.map(m => m.tagIdToKeep -> m.taggedResources.toSet) == List(a -> Set((cluster, onlyB, b), (cluster, bAndC, b))),
        toRemove.toSet == Set(ToRemove(cluster, aAndB, b), ToRemove(cluster, bAndC, c))
      )
    },
    test("through Flyway, leaves each resource of a duplicated group once under one of its tags, other organisations untouched") {
      // The three ids form one duplicated group: same name, organisation 1. `other` has the same
      // name under organisation 2 and must survive untouched.
      val group   = List.fill(3)(UUID.randomUUID().toString)
      val other   = UUID.randomUUID().toString
      val cluster = UUID.randomUUID().toString
      def tag(id: String, organisation: Int) =
        sql"INSERT INTO console.tags (id, organization_id, name) VALUES (uuid($id), $organisation, ${"prod"})".update.run
      def tagged(resource: String, tagId: String) =
        sql"INSERT INTO console.tagged_cluster_resources (cluster_id, resource_name, tag_id) VALUES (uuid($cluster), $resource, uuid($tagId))".update.run
      val inserts =
        // The seed rows: "one" has only `group(1)`; "two" has `group(0)` and `group(2)`; "three"
        // has all three; "other" has only the organisation-2 tag.
        group.traverse(tag(_, 1)) *> tag(other, 2) *>
          tagged("one", group(1)) *>
          tagged("two", group(0)) *> tagged("two", group(2)) *>
          group.traverse(tagged("three", _)) *>
          tagged("other", other)
      for {
        settings <- TestDatabase.fresh("tag_merge_spec")
        (rows, tags) <- ZIO.withConfigProvider(settings)((for {
                          shared  <- ZIO.service[SharedDataSource]
                          console <- ZIO.service[ConsoleDBConfig]
                          // Migrating only to 0.1 first creates the tables without running V1, so
                          // the seed rows exist when the second, unbounded migrate runs V1.
                          _       <- ConsoleFlyway.migrateConsole(shared, console, Some(MigrationVersion.fromVersion("0.1")))
                          _       <- inserts.transact(shared.doobieTransactor)
                          _       <- ConsoleFlyway.migrateConsole(shared, console)
                          merged <- (
                                      sql"SELECT resource_name, tag_id::text FROM console.tagged_cluster_resources WHERE cluster_id = uuid($cluster)"
                                        .query[(String, String)]
                                        .to[List],
                                      sql"SELECT count(*) FROM console.tags".query[Int].unique
                                    ).tupled.transact(shared.doobieTransactor)
                        } yield merged).provide(Main.settings, SharedDataSource.layer))
        // The kept tag is read from "one", the resource with a single tag. The empty fallback
        // makes the first assertion fail instead of throwing. `tags == 4` (three group tags plus
        // `other`) shows that no tags row is added or removed.
        kept = rows.collectFirst { case ("one", tagId) => tagId }.getOrElse("")
      } yield assertTrue(
        group.contains(kept),
        rows.sorted == List("one" -> kept, "other" -> other, "three" -> kept, "two" -> kept).sorted,
        tags == 4
      )
    }
  )
}
