/*
 * Provides an optional ETL database for the ZIO environment: with no config it yields Absent,
 * otherwise it opens a read-write pool and a read-only pool and then runs Flyway migrations up to
 * the configured target. The pools are built before migration because the migration runs against
 * the built data source.
 */
package io.alrelin.database.datasource

import doobie.Transactor
import io.alrelin.config.EtlDBConfig
import io.alrelin.database.migration.EtlFlyway
import org.flywaydb.core.api.MigrationVersion
import zio._

import javax.sql.DataSource

enum EtlDataSource {
  case Present(
      datasource: DataSource,
      dbConfig: EtlDBConfig,
      doobieTransactor: Transactor[Task],
      readDoobieTransactor: Transactor[Task]
  )
  case Absent
}
object EtlDataSource {

  val layer: URLayer[Option[EtlDBConfig], EtlDataSource] = ZLayer.scoped {
    ZIO.service[Option[EtlDBConfig]].flatMap {
      // No config means no pools and no migration, so consumers must handle Absent.
      case None => ZIO.succeed(Absent)
      case Some(etlDbConfig) =>
        // Migrate the ETL schema before handing out the data source
        for {
          etlDataSource <- postgresDatasource(etlDbConfig)
          // orDie turns a migration failure into a defect, so building the layer dies instead of
          // yielding an unmigrated data source.
          _ <- EtlFlyway.migrate(etlDataSource, etlDbConfig, Some(MigrationVersion.fromVersion(etlDbConfig.target))).orDie
        } yield etlDataSource
    }
  }

  /**
   * Both pools are acquired in the scope supplied by ZLayer.scoped, so they live as long as the
   * layer; the read-only pool's DataSource is dropped and is reachable only through its
   * transactor.
   */
  private def postgresDatasource(etlDbConfig: EtlDBConfig): ZIO[Scope, Nothing, EtlDataSource] = {
    for {
      (datasource, doobieTransactor) <- DataSourceUtils.buildDataSourceAndDoobieTransactor(etlDbConfig.dbConfig)
      // Second, read-only pool used for the read transactor
      (_, readDoobieTransactor) <- DataSourceUtils.buildDataSourceAndDoobieTransactor(etlDbConfig.dbConfig.copy(readOnly = true))
    } yield Present(datasource, etlDbConfig, doobieTransactor, readDoobieTransactor)
  }
}
