/*
 * Points datamasking at migrations that fail. It then checks that building
 * MigratedSharedDataSource dies and which schemas exist afterwards.
 */
package io.alrelin.database.datasource

import doobie.implicits.*
import io.alrelin.{Main, TestDatabase}
import org.junit.runner.RunWith
import zio.*
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class MigratedSharedDataSourceSpec extends ZIOSpecDefault {

  def spec = suite("MigratedSharedDataSource")(
    test("dies on a failing migration and creates no schema after it in migrateAll's order") {
      for {
        settings <- TestDatabase.fresh("failing_migration_spec", """datamasking.location = "classpath:db/migration/broken"""")
        exit <- ZIO.withConfigProvider(settings)(
                  ZIO.service[MigratedSharedDataSource].provide(Main.settings, SharedDataSource.layer, MigratedSharedDataSource.layer)
                ).exit
        // Read through a new shared pool after the failed build. The assertions expect the audit
        // log, console and datamasking schemas to exist and the other five not to.
        schemas <- TestDatabase.transact(settings)(sql"SELECT schema_name FROM information_schema.schemata".query[String].to[Set])
      } yield assertTrue(
        exit.causeOption.exists(_.isDie),
        Set("audit_log", "console", "datamasking").subsetOf(schemas),
        Set("governance_metadata", "monitoring", "permissions", "taas", "admin").intersect(schemas).isEmpty
      )
    }
  )
}
