/*
 * Exposes the migrated shared pool as an admin handle: the layer pulls AdminDBConfig and
 * MigratedSharedDataSource from the environment and reuses the shared DataSource and doobie
 * transactor.
 */
package io.alrelin.database.schemas

import doobie.Transactor
import io.alrelin.config.AdminDBConfig
import io.alrelin.database.datasource.MigratedSharedDataSource
import zio.{Task, URLayer, ZEnvironment, ZIO, ZLayer}
import javax.sql.DataSource

final case class AdminDataSource(
    datasource: DataSource,
    adminDBConfig: AdminDBConfig,
    doobieTransactor: Transactor[Task]
) {
  /**
   * Prebuilt so callers can provide this DataSource to effects directly.
   */
  val env: ZEnvironment[DataSource] = ZEnvironment(datasource)
}

object AdminDataSource {
  val layer: URLayer[MigratedSharedDataSource & AdminDBConfig, AdminDataSource] =
    ZLayer.fromZIO(
      for {
        adminDbConfig    <- ZIO.service[AdminDBConfig]
        sharedDataSource <- ZIO.service[MigratedSharedDataSource]
      } yield AdminDataSource(sharedDataSource.datasource, adminDbConfig, sharedDataSource.doobieTransactor)
    )
}
